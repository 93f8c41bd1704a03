package org.hw.sml.manager.support.job;

import org.hw.sml.support.queue.scheduler.SJob;

/**
 * a job of CronScheduler, made from its url
 */
public abstract class CronJob extends SJob {
}
