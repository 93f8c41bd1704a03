/*
 * Sends a heartbeat with the system status to every target in the route map, which maps a service
 * id to an HTTP URL, the literal "default", or a redis-prefixed address. The scheduled init calls
 * beat only when routes are set. beat turns the cumulative access count into a per-beat delta,
 * then hands the same status map to beatHttp or beatRedis for each route. Redis templates are
 * cached by address in redisTemplates, and the key "default" holds the one given to bind.
 */
package org.hw.sml.manager.support.server;

import java.io.IOException;
import java.util.Map;

import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.conf.Beat;
import org.hw.sml.support.time.annotation.Scheduler;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.SystemHelper;
import org.hw.sml.tools.WebTools;

public class SmlChBeater {
	
	private Map<String,String> route;
	
	/**
	 * Concurrent cache of templates keyed by route address; redis entries are created on their
	 * first beat and reused afterwards.
	 */
	Map<String, RedisTemplate> redisTemplates = MapUtils.newConcurrentHashMap();
	
	public SmlChBeater bind(RedisTemplate redisTemplate){
		redisTemplates.put("default", redisTemplate);
		return this;
	}
	
	@Scheduler(value="0/30 * * * * ?")
	public void init(){
		if(null != route && route.size() > 0)
			beat();
	}
	
	/**
	 * -1 marks that no beat has run yet, so the first beat reports an increment of 0; cumulative
	 * counts of 100 then 130 report 0 then 30.
	 */
	private int lastWebAccessCount = -1;
	/**
	 * 发送心跳，webAccessCount 为距上次心跳的访问增量
	 */
	public void beat(){
		Map<String, Object> data = SystemHelper.status();
		int webAccessCount = MapUtils.getInt(data, "webAccessCount",0);
		int accessIncrement  = 0;
		if(lastWebAccessCount == -1){
			accessIncrement = 0 ;
		}else{
			accessIncrement = webAccessCount - lastWebAccessCount;
		}
		lastWebAccessCount  = webAccessCount;
		data.put("webAccessCount",accessIncrement);
		
		
		for (Map.Entry<String,String> entry : route.entrySet()) {
			String serviceId = entry.getKey();
			String url = entry.getValue();
			if(url.startsWith("http")){
				this.beatHttp(serviceId, url, data);
				continue;
			}
			// Values that are neither http, "default" nor redis-prefixed fall through every branch
			// and get no beat.
			if(url.equals("default") ){
				//直接操作默认数据连接
				this.beatRedis(redisTemplates.get("default"),serviceId, url, data);
				continue;
			}
			if(url.startsWith("redis")){
				if(!redisTemplates.containsKey(url)){
					redisTemplates.put(url, new RedisTemplate(url));
				}
				this.beatRedis(redisTemplates.get(url),serviceId, url, data);
			}
		}
	}
	
	public void beatHttp(String serviceId,String url,Map<String, Object> data){
		try {
			Https.newPostBodyHttps(url)
			.body(WebTools.toJson(data))
			.param("serviceId", serviceId)
			.execute();
		} catch (IOException e) {
			LoggerHelper.getLogger().error(this.getClass(), "beat ["+ url + "] error["+e.getMessage()+"]");
		}
	}
	
	public void beatRedis(RedisTemplate redisTemplate,String serviceId,String url,Map<String, Object> data){
		String classPath = "org.hw.sml.ch.server.DefaultServerMgt";
		// The implementation is loaded by class name and a new instance is made on each call; if
		// the class is absent, the beat is skipped.
		if(ClassUtil.hasClass(classPath)){
			Beat beat = (Beat) ClassUtil.newInstance(classPath);
			beat.bindContext(redisTemplate);
			try {
				beat.beat(serviceId, data);
			} catch (IOException e) {
				LoggerHelper.getLogger().error(this.getClass(), "beat ["+ url + "] error["+e.getMessage()+"]");
			}
		}
	}

	public Map<String, String> getRoute() {
		return route;
	}

	public void setRoute(Map<String, String> route) {
		this.route = route;
	}
	
	
  
}
