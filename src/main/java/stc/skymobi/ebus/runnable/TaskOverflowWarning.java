/*
 * Runnable for repeated scheduling that logs an "active" line at info level for the described
 * actor at most once per selfCheckTimeout milliseconds, one minute by default. The event bus and
 * warning threshold are only stored and returned by the accessors.
 */
package stc.skymobi.ebus.runnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.ebus.EventBus;

public class TaskOverflowWarning implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(TaskOverflowWarning.class);
	
	private int taskWarnThreshold = 500;
	private long selfCheckTimeout = 1000L * 60;
	
	private EventBus eventBus;
	private long lastCheckTime = 0;
	private String description;
	public TaskOverflowWarning(String desc) {
		this.description = desc;
	}
	public EventBus getEventBus() {
		return eventBus;
	}
	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}
	public int getTaskWarnThreshold() {
		return taskWarnThreshold;
	}
	public void setTaskWarnThreshold(int taskWarnThreshold) {
		this.taskWarnThreshold = taskWarnThreshold;
	}
	public long getSelfCheckTimeout() {
		return selfCheckTimeout;
	}
	public void setSelfCheckTimeout(long selfCheckTimeout) {
		this.selfCheckTimeout = selfCheckTimeout;
	}
	@Override
	public void run() {
		try {
			long now = System.currentTimeMillis();
			// lastCheckTime starts at 0, so with the default timeout the first run logs. With
			// 60000 ms, runs at t and t+30000 log once, and a run at t+60000 logs again.
			if (now - lastCheckTime >= selfCheckTimeout) {
				lastCheckTime = now;
				if (logger.isInfoEnabled())
					logger.info("actor ["+ description +"] active.");
			}
		} catch (Exception e) {
			logger.error("run:", e);
		}
	}
}
