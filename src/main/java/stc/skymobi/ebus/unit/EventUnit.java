package stc.skymobi.ebus.unit;

import stc.skymobi.ebus.EventBus;

/**
 * A action unit design for eventbus.
 * 
 *
 */
public interface EventUnit {
	/**
	 * configure the unit with the event bus
	 * @param eventBus the event bus the unit works with
	 * @return context of the event unit 
	 */
	public Object init(EventBus eventBus);
	
	/**
	 * destroy the unit
	 * @param ctx the unit context, it is just what the {@link EventUnit#init(EventBus)} returned
	 */
	public void destroy(Object ctx);
	
	/**
	 * get simple description about the event unit
	 * @return the description
	 */
	public String getDescription();
}
