/*
 * Parses a rule string, split on "|" or newlines into Iptable entries, into per-kind lists and
 * maps, then answers access questions against them. Entries without a target are dropped. Input
 * rules feed accept and reject. Output rules with policy "force" feed force, and other output
 * rules feed acceptTarget and rejectTarget. User entries fill the allow and reject name lists,
 * while flow-up, flow-down and enabled meta entries fill lookup maps. Accept checks pass when no
 * accept rule exists, so an empty rule set lets everything through; the allow-times meta adds a
 * cron-based time window with named exceptions.
 */
package org.hw.sml.net.model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.support.job.CronTriggers;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;

public class Iptables {
	private List<Iptable> inputFilters;
	private List<Iptable> outputFilters;
	private List<Iptable> forceFilters;
	private List<String> allowUsers;
	private List<String> rejectUsers;
	private List<Iptable> forwardFilters;
	/**
	 * User name to sleep value from flow-up entries; a user named on several entries keeps the
	 * last value parsed.
	 */
	private Map<String,Integer> flowUpRateSleep;
	private Map<String, Integer> flowDownRateSleep;
	/**
	 * Keys are case-insensitive, so lookups such as allow-times match regardless of how the key
	 * was written.
	 */
	private Map<String,Object> metas;
	public Iptables(String iptables){
		inputFilters=MapUtils.newArrayList();
		outputFilters=MapUtils.newArrayList();
		forceFilters=MapUtils.newArrayList();
		allowUsers = MapUtils.newArrayList();
		rejectUsers=MapUtils.newArrayList();
		forwardFilters=MapUtils.newArrayList();
		flowUpRateSleep = MapUtils.newHashMap();
		flowDownRateSleep=MapUtils.newHashMap();
		metas = MapUtils.newLinkedCaseInsensitiveMap();
		// 规则以 | 或换行分隔
		String[] iptableLines=iptables.split("\\||\n");
		for(String iptable:iptableLines){
			Iptable it=new Iptable(iptable);
			if(it.getTarget()==null){
				continue;
			}
			if(it.isInput()){
				inputFilters.add(it);
			}else if(it.isOutput()){
				if(it.getPolicy().equals("force")){
					forceFilters.add(it);
				}else{
					outputFilters.add(it);
				}
			}else if(it.isUser()){
				// For user entries the ip field holds allowed names and the port field rejected
				// names, each comma-separated.
				allowUsers.addAll(Arrays.asList(it.getIp().split(",")));
				rejectUsers.addAll(Arrays.asList(it.getPort().split(",")));
			}else if(it.isForward()){
				forwardFilters.add(it);
			}else if (it.isFlowUp()) {
				String[] users=it.getIp().split(",");
				// The port field is read as the sleep number; a non-numeric value throws
				// NumberFormatException and aborts construction.
				int sleep = Integer.parseInt(it.getPort());
				for (String user : users) {
				 flowUpRateSleep.put(user, sleep);
				}
			}else if (it.isFlowDown()) {
				String[] users=it.getIp().split(",");
				int sleep = Integer.parseInt(it.getPort());
				for (String user : users) {
				 flowDownRateSleep.put(user, sleep);
				}
			}else if (it.isMeta() && it.getPolicy().equals("on")) {
				metas.put(it.getIp(), it.getPort());
			}
		}
		LoggerHelper.getLogger().info(getClass(), "flow up" + flowUpRateSleep +  "   flow down" + flowDownRateSleep);
	}
	/**
	 * True only when a force rule covers both ip and port; a rule whose ranges miss the ip is
	 * skipped before its port is checked.
	 */
	public boolean force(String ip,int port){
		for(Iptable it:forceFilters){
			if(!it.getIpv4Ranges().contains(ip)){
				continue;
			}
			if(it.getPortRanges().contains(port)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Counts accept rules while scanning and returns true at the first one whose range holds ip.
	 * With zero accept rules the result is true; with one accept rule whose range misses ip, it is
	 * false.
	 */
	public boolean accept(String ip){
		int acceptRules=0;
		for(Iptable it:inputFilters){
			if(it.getPolicy().equals("accept")){
				acceptRules++;
			}else{
				continue;
			}
			if(it.getIpv4Ranges().contains(ip)){
				return true;
			}
		}
		if(acceptRules==0){
			return true;
		}
		return false;
	}
	/**
	 * Same default-open rule as accept, but a rule matches only when both ip and port fall in its
	 * ranges.
	 */
	public boolean acceptTarget(String ip,int port){
		int acceptRules=0;
		for(Iptable it:outputFilters){
			if(it.getPolicy().equals("accept")){
				acceptRules++;
			}else{
				continue;
			}
			if(it.getIpv4Ranges().contains(ip)&&it.getPortRanges().contains(port)){
				return true;
			}
		}
		if(acceptRules==0){
			return true;
		}
		return false;
	}
	/**
	 * Checked separately from accept, so one ip can be both accepted and rejected when rules
	 * overlap.
	 */
	public boolean reject(String ip){
		for(Iptable it:inputFilters){
			if(!it.getPolicy().equals("reject")){
				continue;
			}
			if(it.getIpv4Ranges().contains(ip)){
				return true;
			}
		}
		return false;
	}
	public boolean rejectTarget(String ip,int port){
		for(Iptable it:outputFilters){
			if(!it.getPolicy().equals("reject")){
				continue;
			}
			if(it.getIpv4Ranges().contains(ip)&&it.getPortRanges().contains(port)){
				return true;
			}
		}
		return false;
	}
	public List<String> getAllowUsers() {
		return allowUsers;
	}
	public List<String> getRejectUsers() {
		return rejectUsers;
	}
	public List<Iptable> getForwardFilters() {
		return forwardFilters;
	}
	public void setForwardFilters(List<Iptable> forwardFilters) {
		this.forwardFilters = forwardFilters;
	}
	/**
	 * Returns -1 for a null user or for a user named on no flow-up entry.
	 */
	public int getFlowRateUpSleep(String user){
		if(user == null){
			return -1;
		}
		Integer result=flowUpRateSleep.get(user);
		return result==null?-1:result;
	}
	public int getFlowRateDownSleep(String user){
		if(user == null){
			return -1;
		}
		Integer result=flowDownRateSleep.get(user);
		return result==null?-1:result;
	}
	@SuppressWarnings("unchecked")
	public <T> T getMeta(String key,T defaultValue, Class<T> t){
		String value = MapUtils.getString(metas, key, String.valueOf(defaultValue));
		return (T) ClassUtil.convertValueToRequiredType(value, t);
	}
	public boolean metaFilter(String username){
		return allowTimes(username);
	}

	/**
	 * Shared by every allowTimes call; getCronTrigger receives the cron text anew on each call.
	 */
	private CronTriggers cronTriggers = new CronTriggers();

	// allow-times 格式: cron表达式[:用户1,用户2] ,时间外仅允许列出的用户
	private boolean allowTimes(String username){
		String allowTimes = (String) metas.get("allow-times");
		if(SmlTools.isNotEmpty(allowTimes)){
			// Splitting on ":" means the cron part must contain no colon; an extra colon makes the
			// array longer than 2 and the user exceptions are then ignored.
			String[] cronElps = allowTimes.split(":");
			// Within the scheduled time every user passes; outside it, only listed names do. With
			// "…:aa,cc", aa passes at any time while aa1 passes only inside the schedule.
			boolean allowed = cronTriggers.getCronTrigger(cronElps[0]).isExecuteNow();
			if(!allowed && cronElps.length==2){
				allowed = Arrays.asList(cronElps[1].split(",")).contains(username);
			}
			return allowed;
		}else{
			return true;
		}
	}
	/**
	 * Sets allow-times directly on metas and prints the check for a user not in the exception
	 * list, so the output follows whether the cron matches at that moment.
	 */
	public static void main(String[] args) {
		Iptables iptables = new Iptables("");
		iptables.metas.put("allow-times", "* * 8-19 ? * 1-5:aa,cc");
		System.out.println(iptables.metaFilter("aa1"));
	}
}
