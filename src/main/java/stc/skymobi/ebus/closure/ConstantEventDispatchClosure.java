/*
 * Adapts a commons-collections Closure into an event source: each non-null input is fired on the
 * configured bus under one fixed event name, as the event's only argument. Both the bus and the
 * event name come from setters and must be set before execute; null inputs are dropped without
 * firing.
 */
package stc.skymobi.ebus.closure;

import org.apache.commons.collections.Closure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.ebus.EventBus;

/**
 * Dispatch incoming object to a constant event.
 * 
 *
 */
public class ConstantEventDispatchClosure implements Closure {
	private static final Logger logger = LoggerFactory.getLogger(ConstantEventDispatchClosure.class);
	
	private EventBus eventBus;
	private String constantEvent = null;
	
	@Override
	public void execute(Object input) {
		if (null == input) return;
		if (logger.isDebugEnabled()) {
			logger.debug("fire event ["+ constantEvent +"] <--> " + input);
		}
		eventBus.fireEvent(constantEvent, input);
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public String getConstantEvent() {
		return constantEvent;
	}

	public void setConstantEvent(String constantEvent) {
		this.constantEvent = constantEvent;
	}

	
}
