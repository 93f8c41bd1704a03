/*
 * Contract for a heartbeat sender that is bound to a context and then called with a name and a
 * context map.
 */
package org.hw.sml.support.conf;

import java.io.IOException;
import java.util.Map;

public interface Beat {
	
	public void bindContext(Object context);
	
	public void beat(String name,Map<String, Object> context) throws IOException;
}
