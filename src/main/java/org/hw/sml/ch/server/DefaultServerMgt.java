/*
 * Tracks service instances in Redis from heartbeat status maps and reads them back as instance
 * lists, per-service counts and KPI history. Each registration writes an instance key and, when a
 * status body is present, a timestamped KPI snapshot key, and gives both the full expires TTL. All
 * readers find keys by pattern. Instance health is never stored: it is worked out on each read
 * from how far the key's remaining TTL has fallen below expires. The redisTemplate must be set,
 * through the setter or bindContext, before any call.
 */
package org.hw.sml.ch.server;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.hw.sml.config.model.ServiceInstance;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.support.conf.Beat;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Maps;

public class DefaultServerMgt implements Beat{
	/**
	 * Lifetime in seconds given to every instance and KPI key on each write; 86400 is one day.
	 */
	private int expires=60*60*24;
	/**
	 * Seconds of silence allowed before an instance is reported as disabled; it is compared with
	 * how far the key's TTL has dropped below expires.
	 */
	private int heathExpires=120;
	private RedisTemplate redisTemplate;
	/**
	 * Instance key, filled with service id and instance id; lookups put "*" in either slot.
	 */
	private String redisKeyForInst="ch:inst:%s:%s";
	/**
	 * KPI snapshot key; the last slot is a yyyyMMddHHmmss timestamp, so each instance keeps at
	 * most one snapshot per second.
	 */
	private String redisKeyForKpis="ch:kpi:%s:%s:%s";
	
	/** 
	 * 注册服务实例
	 *@param serviceId
	 *@param status
	 *@return
	 *@throws IOException
	 */
	public int registerServiceInstance(String serviceId,Map<String, Object> status) throws IOException{
		ServiceInstance si=new ServiceInstance();
		si.setServiceId(serviceId);
		String remoteIp = MapUtils.getString(status, "remoteIp");
		String contextPath = MapUtils.getString(status,"serverContextPath");
		int port = MapUtils.getInt(status, "serverPort",-1);
		si.setUri(new StringBuilder("http://").append(remoteIp).append(":").append(port).toString());
		si.setContextPath(contextPath);
		si.setId(new StringBuilder(String.valueOf(remoteIp)).append("-").append(port).toString());
		si.setTime(DateTools.date());
		si.setExecutors(MapUtils.getString(status,"executors"));
		registerServiceInstance(si.getServiceId(), si,status);
		return 1;
	}
	
	/** 
	 * 注册服务实例	
	 *@param serviceId
	 *@param si
	 */
	public void registerServiceInstance(String serviceId,ServiceInstance si,Map<String, Object> body){
		//需要对元数据处理， 元数据以 meta-开头
		if(body!=null){
			for(Entry<String, Object> entry:body.entrySet()){
				// Keys starting with "meta-" are copied into the metadata with every "meta-"
				// removed, so "meta-zone" becomes "zone".
				if(entry.getKey().startsWith("meta-")){
					si.getMeta().put(entry.getKey().replace("meta-", ""), entry.getValue());
				}
			}
		}
		 
		String key=String.format(redisKeyForInst, serviceId,si.getId());
		// Setting and expiring the key on every registration restarts its TTL at expires, and
		// getService relies on this to judge health.
		redisTemplate.set(key, si);
		redisTemplate.expire(key, expires);
		// With no body, as from the publish route, only the instance record is written and no KPI
		// snapshot is kept.
		if(body==null) return ;
		String kpiKey= String.format(redisKeyForKpis, serviceId,si.getId(),DateTools.getFormatTime(new Date(),"yyyyMMddHHmmss"));
		redisTemplate.set(kpiKey, (Serializable)body);
		redisTemplate.expire(kpiKey,expires);
	}
	
	/** 
	 * 获取服务列表
	 *@param serviceId
	 *@return
	 */
	public List<ServiceInstance> getService(String serviceId){
		String key=String.format(redisKeyForInst, serviceId,"*");
		Set<String> keys = redisTemplate.keys(key);
		return getService(keys);
	}
	/** 
	 * 获取执行器的服务列表
	 *@param enabled
	 *@param name
	 *@return
	 */
	public List<ServiceInstance> getExecutorServiceInstances(boolean enabled,String name){
		List<ServiceInstance> result=getExecutorsServiceInstances(enabled).get(name);
		return  result==null?Collections.<ServiceInstance>emptyList():result;
	}
	/** 
	 * 获取所有执行器的服务列表
	 *@param enabled
	 *@return
	 */
	public Map<String,List<ServiceInstance>> getExecutorsServiceInstances(boolean enabled){
		// The map is case-insensitive, so executor names that differ only in case share one list;
		// an instance is added once for each comma-separated executor it lists.
		Map<String,List<ServiceInstance>> result=MapUtils.newLinkedCaseInsensitiveMap();
		List<ServiceInstance> sis = getAllService();
		for(ServiceInstance si:sis){
			if(SmlTools.isEmpty(si.getExecutors()))continue;
			if(enabled && !si.isEnabled())
				continue;
			for(String executor:si.getExecutors().split(",")){
				if(!result.containsKey(executor)){
					result.put(executor, new ArrayList<ServiceInstance>());
				}
				result.get(executor).add(si);
			}
		}
		return  result;
	}
	/** 
	 * 获取服务列表
	 *@return
	 */
	public Collection<Map<String, Object>> getServices(String id){
		Map<String,Map<String, Object>> result=MapUtils.newHashMap();
		List<ServiceInstance> sis = getAllService();
		for(ServiceInstance si:sis){
			// An empty id matches every instance; otherwise the service id is matched
			// case-insensitively and the uri case-sensitively, both as substrings.
			if(SmlTools.isEmpty(id) || (si.getServiceId().toLowerCase().contains(id.toLowerCase()) || si.getUri().contains(id))){
				if(!result.containsKey(si.getServiceId())){
					result.put(si.getServiceId(), Maps.newMapObject("heathInstanceCnt",0,"instanceCnt",0,"id",si.getServiceId()));
				}
				Map<String, Object> inst = result.get(si.getServiceId());
				inst.put("instanceCnt", MapUtils.getInt(inst,"instanceCnt")+1);
				if(si.isEnabled()){
					inst.put("heathInstanceCnt", MapUtils.getInt(inst,"heathInstanceCnt")+1);
				}
			}
		}
		return result.values();
	}
	/** 
	 * 获取所有服务
	 * @return
	 */
	public List<ServiceInstance> getAllService(){
		String key=String.format(redisKeyForInst, "*","*");
		Set<String> keys = redisTemplate.keys(key);
		return getService(keys);
	}
	/** 
	 * 获取服务实例
	 * @param keys
	 * @return
	 */
	private List<ServiceInstance> getService(Set<String> keys){
		List<ServiceInstance> result=MapUtils.newArrayList();
		for(Iterator<String> iterator=keys.iterator();iterator.hasNext();){
			String key=iterator.next();
			long ttl = redisTemplate.ttl(key);
			ServiceInstance si=(ServiceInstance) redisTemplate.get(key);
			// A remaining TTL plus heathExpires below expires means more than heathExpires seconds
			// have passed since the last write; with 86400 and 120, a TTL of 86200 gives 86320 <
			// 86400, so the instance is disabled after 200 silent seconds.
			if(ttl+heathExpires<expires)
				si.setEnabled(false);
			result.add(si);
		}
		return  result;
	}
	
	public RedisTemplate getRedisTemplate() {
		return redisTemplate;
	}

	public void setRedisTemplate(RedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	/** 
	 * 获取服务实例kpis
	 * @param serviceId
	 * @param id
	 * @param topN
	 * @return
	 */
	public List<Map<String, Object>> getServiceKpis(String serviceId,String id,int topN){
		List<String> kpis = redisTemplate.scan(String.format(redisKeyForKpis, serviceId,id,"*"));
		// The timestamp suffixes have a fixed width, so lexical order is time order; the loop
		// walks back from the newest key and stops after topN keys, and a topN of 0 or less
		// returns an empty list.
		Collections.sort(kpis);
		List<Map<String,Object>> result = MapUtils.newArrayList();
		int count=0;
		for(int i=kpis.size()-1;i>-1;i--){
			if(++count>topN)break;
			Map<String,Object> kpi=(Map<String,Object>)redisTemplate.get(kpis.get(i));
			// The fifth colon-separated part of the key is the timestamp, which is parsed and
			// stored as "time".
			kpi.put("time", DateTools.parse(kpis.get(i).split(":",5)[4]));
			result.add(kpi);
		}
		return result;
	}
	/**
	 * Walks the snapshots in the same way but groups them by upTime; each group keeps descriptive
	 * fields from its newest snapshot and a datas list of runs of the chosen KPI, newest run
	 * first.
	 */
	public Map<String,Map<String,Object>> getServiceKpis(String serviceId,String id,int topN,String kpiName){
		List<String> kpis = redisTemplate.scan(String.format(redisKeyForKpis, serviceId,id,"*"));
		Collections.sort(kpis);
		Map<String,Map<String,Object> > result = MapUtils.newHashMap();
		int count=0;
		for(int i=kpis.size()-1;i>-1;i--){
			if(++count>topN)break;
			Map<String,Object> kpi=(Map<String,Object>)redisTemplate.get(kpis.get(i));
			kpi.put("time", DateTools.parse(kpis.get(i).split(":",5)[4]));
			String upTime=MapUtils.getString(kpi,"upTime");
			if(!result.containsKey(upTime)){
				List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
				Map<String, Object> summary = MapUtils.newHashMap();
				summary.put("datas", datas);
				summary.put("upTime", upTime);
				String[] fields=new String[] {"pid","host","upTime","serverContextPath",
						"remoteIp","serverPort","maxMemory"};
				for(String name:fields){
					summary.put(name,kpi.get(name));
				}
				datas.add(Maps.newMapObject("startTime",kpi.get("time"),"endTime",kpi.get("time"),"kpi",kpi.get(kpiName)));
				result.put(upTime, summary);
			}else{
				List<Map<String, Object>> arrays = MapUtils.getList(result, upTime,"datas");
				Map<String, Object> oriData = arrays.get(arrays.size()-1);
				// The walk goes back in time, so an equal value only moves the current run's
				// startTime earlier; values 5 at t3, 5 at t2 and 7 at t1 give [{t2..t3, 5},
				// {t1..t1, 7}].
				if(Objects.equals(oriData.get("kpi"), kpi.get(kpiName))){
					oriData.put("startTime",kpi.get("time"));
				}else{
					arrays.add(Maps.newMapObject("startTime",kpi.get("time"),"endTime",kpi.get("time"),"kpi",kpi.get(kpiName)));
				}
				
			}
		}
		return result;
	}
	
	public int getExpires() {
		return expires;
	}

	public void setExpires(int expires) {
		this.expires = expires;
	}

	public int getHeathExpires() {
		return heathExpires;
	}

	public void setHeathExpires(int heathExpires) {
		this.heathExpires = heathExpires;
	}

	@Override
	public void beat(String serviceId, Map<String, Object> status) throws IOException {
		// Each heartbeat is a full re-registration, which refreshes the TTLs and adds a new KPI
		// snapshot.
		registerServiceInstance(serviceId, status);
	}

	@Override
	public void bindContext(Object value) {
		// The bound value must be a RedisTemplate, or the cast throws.
		this.redisTemplate=(RedisTemplate)value;
	}
}
