/*
 * Tracks live instances of a group in Redis. Each instance heartbeats by setting an expiring key,
 * `group:name:enabled:<instanceId>`, that holds a message, and it keeps a counter under
 * `group:name:incr:<instanceId>`. Readers find instances by key pattern, read each one's counter
 * and message, and sort them by counter. `setRedisTemplate` must be called before any method that
 * touches Redis.
 */
package org.hw.sml.redis.task.beat;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.tools.MapUtils;

public class Tra {
	private String group;
	private String name;
	private String instanceId;
	/**
	 * `compareTo` looks only at `depth`, so two instances with different names but equal depth
	 * compare as 0.
	 */
	public static class Instance implements Comparable<Instance>{
		private String name;
		private int depth;
		private String msg;
		
		public Instance() {}
		
		public Instance(String name, int depth, String msg) {
			this.name = name;
			this.depth = depth;
			this.msg = msg;
		}

		@Override
		public int compareTo(Instance o) {
			if(depth>o.depth)return 1;
			if(depth<o.depth)return -1;
			return 0;
		}

		public String getName() {
			return name;
		}

		public int getDepth() {
			return depth;
		}

		public String getMsg() {
			return msg;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setDepth(int depth) {
			this.depth = depth;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}
	}
	
	/**
	 * Expiry passed with each heartbeat `set`; the default is 75.
	 */
	private int ttl=75;
	private String enabledKeyPre;
	private String incrKeyPre;
	private RedisTemplate redisTemplate;
	
	public Tra(){}
	public Tra(String group, String name, String instanceId) {
		this.group = group;
		this.name = name;
		this.instanceId = instanceId;
	}
	
	/**
	 * The prefix is built once and cached, so changing `group` or `name` later does not change it.
	 * For example, group "master" and name "a" give "master:a:enabled:".
	 */
	public String genabledKeyPre(){
		if(enabledKeyPre==null)
			enabledKeyPre = group+":"+name+":enabled:";
		return enabledKeyPre;
	}
	
	public String gincrKeyPre(){
		if(incrKeyPre==null)
			incrKeyPre = group+":"+name+":incr:";
		return incrKeyPre;
	}
	
	/**
	 * 获取可用机器列表
	 * @return
	 */
	public List<String> getEnabledInstances(){
		List<String> result = MapUtils.newArrayList();
		// Only instances whose enabled key currently exists are returned.
		Set<String> res = redisTemplate.keys(genabledKeyPre()+"*");
		for(String re:res){
			// Strips the prefix, so "master:a:enabled:n1" yields "n1".
			result.add(re.substring(genabledKeyPre().length()));
		}
		return result;
	}
	
	public List<Instance> getInstances(){
		List<Instance> result = MapUtils.newArrayList();
		List<String> res = getEnabledInstances();
		for(String re:res){
			// Adding 0 reads the counter without changing it. The cast to int drops the high bits
			// of a value beyond the int range.
			int depth = (int)redisTemplate.incr(gincrKeyPre()+re, 0L);
			String msg = (String)redisTemplate.get(genabledKeyPre()+re);
			Instance instance = new Instance(re, depth, msg);
			result.add(instance);
		}
		// Sorts ascending, so the instance with the lowest counter comes first; `Collections.sort`
		// is stable, so ties keep key order.
		Collections.sort(result);
		return result;
	}
	
	public String getEnabledKey(){
		return genabledKeyPre()+instanceId;
	}
	
	public String getIncrKey(){
		return gincrKeyPre()+instanceId;
	}
	
	public Tra setRedisTemplate(RedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
		return this;
	}

	/**
	 * 重置
	 */
	public void reset(){
		// The key is deleted first so that adding 0 leaves the counter at 0, whatever it held
		// before.
		redisTemplate.del(getIncrKey());
		incr(0);
	}
	
	/**
	 * +seq (seq可以为负数)
	 * @param seq
	 */
	public long incr(int seq){
		return redisTemplate.incr(getIncrKey(), seq);
	}
	
	/**
	 * 心跳
	 * @param msg
	 */
	public void beat(String msg){
		redisTemplate.set(getEnabledKey(), msg, ttl);
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public int getTtl() {
		return ttl;
	}

	public Tra setTtl(int ttl) {
		this.ttl = ttl;
		return this;
	}

}
