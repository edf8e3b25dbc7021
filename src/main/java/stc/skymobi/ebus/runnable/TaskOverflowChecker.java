package stc.skymobi.ebus.runnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.ebus.EventBus;

/**
 * Time to time check the actor's event process overflow.
 * The bus, task limit and timeout are set through setters. Limit and timeout start at 1000
 * each.
 * 
 *
 */
public class TaskOverflowChecker implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(TaskOverflowChecker.class);
	
	private EventBus eventBus;
	private int taskLimit = 1000;
	private long timeout = 1000L;
	@Override
	public void run() {
		// run only writes a debug trace and changes no state.
		if (logger.isDebugEnabled())
			logger.debug("endter check overflow");
		
		
	}
	public EventBus getEventBus() {
		return eventBus;
	}
	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}
	public int getTaskLimit() {
		return taskLimit;
	}
	public void setTaskLimit(int taskLimit) {
		this.taskLimit = taskLimit;
	}
	public long getTimeout() {
		return timeout;
	}
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
