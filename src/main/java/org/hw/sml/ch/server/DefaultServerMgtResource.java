/*
 * Exposes DefaultServerMgt as REST routes under v1/server: two ways to register, instance lookups
 * by service or in total, per-service summaries and KPI history. Every route hands straight off to
 * the injected defaultServerMgt, which must be set before any request arrives.
 */
package org.hw.sml.ch.server;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.hw.sml.config.model.ServiceInstance;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.rest.annotation.Param;
import org.hw.sml.rest.annotation.PathParam;
import org.hw.sml.rest.annotation.SmlResource;

@SmlResource(value="v1/server")
public class DefaultServerMgtResource {
	private DefaultServerMgt defaultServerMgt;
	
	@SmlResource(value="/publish")
	public Object registerServiceInstance(ServiceInstance si){
		// A publish needs both a uri and a service id; otherwise it returns -1 and stores nothing.
		if(SmlTools.isEmpty(si.getUri()) || SmlTools.isEmpty(si.getServiceId()))
			return -1;
		// A null body means no metadata is copied and no KPI snapshot is written.
		defaultServerMgt.registerServiceInstance(si.getServiceId(),si,null);
		return 1;
	}
	@SmlResource(value="/register")
	public int registerServiceInstance(@Param("serviceId")String serviceId,Map<String, Object> status) throws IOException{
		// The instance uri and id are built from fields of the status map itself, and the route
		// always returns 1.
		return defaultServerMgt.registerServiceInstance(serviceId, status);
	}
	
	@SmlResource(value="query/{serviceId}")
	public List<ServiceInstance> getService(@PathParam("serviceId")String serviceId){
		return defaultServerMgt.getService(serviceId);
	}
	
	@SmlResource(value="queryAll")
	public List<ServiceInstance> getAllService(){
		return defaultServerMgt.getAllService();
	}
	@SmlResource(value="services")
	public Object getServices(@Param("id")String id){
		return defaultServerMgt.getServices(id);
	}
	@SmlResource(value="inst/kpis")
	public Map<String,Map<String,Object>> getServiceKpis(@Param("serviceId")String serviceId,@Param("id")String id,
			@Param(value="topN",defaultValue="288")int topN,@Param(value="kpi",defaultValue="useMemory")String kpi){
		return defaultServerMgt.getServiceKpis(serviceId,id,topN,kpi);
	}
	public DefaultServerMgt getDefaultServerMgt() {
		return defaultServerMgt;
	}
	public void setDefaultServerMgt(DefaultServerMgt defaultServerMgt) {
		this.defaultServerMgt = defaultServerMgt;
	}
	
}
