package org.hw.sml.support.sentinel;

public interface Sentinel {

	/**
	 * DefaultSentinel never returns reject; it throws RequestOverLimitException instead.
	 */
	public static enum ExecutionHandler {
		waiting,
		reject,
		run
	}
	
	/**
	 * 是否允许访问
	 * 
	 * <p/>
	 * 实现类实现可能有以下几种:
	 * <ol>
	 * <li>如果accessKey已经在访问中，则进行等待</li>
	 * <li>如果已经有访问线程，则进行限流</li>
	 * </ol>
	 * <p/>
	 * @param accessKey
	 * @return
	 */
	public ExecutionHandler canAccess(String accessKey);

	/**
	 * Pair with each canAccess so the per-key count goes back down.
	 */
	public void release(String accessKey);
	
	public ExecutionHandler getCurrentExecutionHandler(String accessKey);
	
	public Object get(String accessKey);

}
