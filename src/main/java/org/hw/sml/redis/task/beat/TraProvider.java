/*
 * Builds Redis-backed heartbeat trackers that all share this provider's `RedisTemplate`. It uses
 * the fixed groups "master" and "executor". The one-argument executor variant leaves `instanceId`
 * null, so its own-key methods would end in "null".
 */
package org.hw.sml.redis.task.beat;

import org.hw.sml.redis.RedisTemplate;

public class TraProvider {
	private RedisTemplate redisTemplate;
	public TraProvider() {}
	public Tra create(String group, String name, String instanceId){
		return new Tra(group, name, instanceId).setRedisTemplate(redisTemplate);
	}
	
	public Tra createMasterTra(String name, String instanceId){
		return create("master", name, instanceId);
	}
	
	public Tra createExecutorTra(String name, String instanceId){
		return create("executor", name, instanceId);
	}
	
	public Tra createExecutorTra(String name){
		return create("executor", name, null);
	}
	
	public TraProvider(RedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}
	public RedisTemplate getRedisTemplate() {
		return redisTemplate;
	}
	public void setRedisTemplate(RedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}
}
