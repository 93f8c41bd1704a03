/*
 * Sends this server's heartbeat to the central instance url. init starts a Scheduler with a delay
 * of 60 that calls beat again and again. Each beat posts the context path, port, weight and
 * service id as parameters, with the JSON system status as the body. The only state kept between
 * beats is the last web access count.
 */
package org.hw.sml.config.ch;

import java.util.Map;

import org.hw.sml.queryplugin.ArrayJsonMapper;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.support.time.Scheduler;
import org.hw.sml.support.time.TimerTask;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.SystemHelper;

public class ChInstanceRegister  {
	private ArrayJsonMapper jsonMapper=JsonMapperFactory.createJsonMapper();
	ChConf chConf;
	public ChInstanceRegister(ChConf chConf){
		this.chConf=chConf;
	}
	public void init(){
		Scheduler scheduler=new Scheduler();
		scheduler.setDelay(60L);
		scheduler.setTask(new TimerTask() {
			public void execute(){
				ChInstanceRegister.this.beat();
			}
		});
		scheduler.init();
	}
	/**
	 * -1 marks that no beat has run yet.
	 */
	private int lastWebAccessCount=-1;
	protected void beat(){
		try {
			// Uses 5000 ms timeouts and 2 retries; weight defaults to "1" and the service id to
			// tenant-dataId.
			Https https=Https.newPostHttps(chConf.getInstanceUrl())
			.withReadTimeout(5000)
			.connectTimeout(5000).retry(2).param("contextPath",SystemHelper.getServerContextPath())
			.param("port",SystemHelper.getServerPort()).param("weight",chConf.get("weight", "1")).
			param("serviceId", chConf.get("serviceId", chConf.getTenant()+"-"+chConf.getDataId()));
			Map<String, Object> data = SystemHelper.status();
			
			// report the access count since the previous beat instead of the running total
			int webAccessCount = MapUtils.getInt(data, "webAccessCount",0);
			int accessIncrement=0;
			// The first beat reports 0; after that each beat reports the difference, so totals of
			// 150 and then 190 send 40.
			if(lastWebAccessCount==-1)accessIncrement=0;
			else
				accessIncrement=webAccessCount-lastWebAccessCount;
			// The total is saved before the post, so a failed post does not send that difference
			// again on the next beat.
			lastWebAccessCount=webAccessCount;
			data.put("webAccessCount", accessIncrement);
			
			https.body(jsonMapper.toJson(data));
			https.execute();
		} catch (Exception e) {
			// Failures are only logged, so beat never throws to the scheduler.
			LoggerHelper.getLogger().error(getClass(), new StringBuilder("regiester[").
					append(chConf.getInstanceUrl()).append("] error[").append(e.getMessage()).append("]").toString());
		}
	} 
}
