/*
 * Holds a job's schedule settings and leaves the work to subclasses through execute. toTask builds
 * a new wrapper on each call, and serial wins over cluster: a job with both flags becomes a Serial
 * task, not a ClusterTask. Otherwise the cluster flag gives a ClusterTask carrying ttl, and with
 * neither flag the result is a plain Task. Every wrapper forwards execute to the job and returns
 * its name from toString.
 */
package org.hw.sml.support.queue.scheduler;

import org.hw.sml.support.queue.Serial;
import org.hw.sml.support.queue.Task;
import org.hw.sml.support.queue.cluster.ClusterTask;

/**
 * A named cron job; toTask wraps it as the Task kind matching its serial and cluster flags.
 */
public abstract class SJob {

    public SJob() {

    }

    /**
     * Leaves serial and cluster false, so toTask yields a plain Task until a flag is set.
     */
    public SJob(String name, String cron) {
        this.name = name;
        this.cron = cron;

    }

    public abstract void execute() throws Exception;

    protected String name;

    protected boolean serial;

    protected boolean cluster;

    protected String cron;

    /**
     * Read only by the ClusterTask wrapper, which widens it to long.
     */
    protected int ttl;

    /**
     * SchedulerManagedQueue queues a job on a cron match only while this is true; doItNow ignores
     * it.
     */
    protected boolean enabled = true;

    protected String descr;

    /**
     * Private, so only toTask creates tasks that are both Task and Serial.
     */
    private interface SerialTask extends Task, Serial {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSerial() {
        return serial;
    }

    public void setSerial(boolean serial) {
        this.serial = serial;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public SJob withSerial() {
        this.serial = true;
        return this;
    }

    public SJob withCluster(int ttl) {
        this.cluster = true;
        this.ttl = ttl;
        return this;
    }

    public Task toTask() {
        Task task = null;
        if (serial) {
            // The anonymous classes read SJob.this fields at call time, so later changes to
            // serial, cluster, ttl or name change what an existing task reports.
            task = new SerialTask() {
                public boolean serial() {
                    return SJob.this.serial;
                }

                public void execute() throws Exception {
                    SJob.this.execute();

                }

                public String toString() {
                    return SJob.this.name;
                }
            };
        } else {
            // Reached only when serial is false.
            if (cluster) {
                task = new ClusterTask() {

                    public void execute() throws Exception {
                        SJob.this.execute();

                    }

                    // Read live; ClusterManagedQueue checks this to decide whether the coordinator
                    // must grant the task.
                    public boolean isClusterTask() {
                        return SJob.this.cluster;
                    }

                    public long getTtl() {
                        return SJob.this.ttl;
                    }

                    public String toString() {
                        return SJob.this.name;
                    }

                };
            } else {
                task = new Task() {

                    public void execute() throws Exception {
                        SJob.this.execute();

                    }

                    public String toString() {
                        return SJob.this.name;
                    }

                };
            }
        }
        return task;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

}
