/*
 * Binds one event pattern to a named method on a target object. The setters supply target, method
 * and event, and start passes them to the inherited registerObserver and keeps the returned
 * Runnable as the canceler. destroy runs that canceler once, then the superclass teardown, so the
 * setters must be called before start.
 */
package stc.skymobi.ebus.actors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.ebus.EventBus;

/**
 * The default EventActor, which binds a method of a target object to a event.
 */
public class DefaultEventActor extends AbstractEventActor {
	private static final Logger logger = LoggerFactory.getLogger(DefaultEventActor.class);

	private Object target;
	private String method;
	private Runnable canceler;
	private String event;
	public DefaultEventActor(EventBus ebus, String name) {
		super(ebus, name);
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public Object getTarget() {
		return target;
	}
	
	public void setTarget(Object target) {
		this.target = target;
	}
	
	public void setEvent(String event) { 
		// Surrounding whitespace is trimmed; a null event throws NullPointerException here.
		this.event = event.trim();
	}
	
	public String getEvent() {
		return event;
	}
	
	public void start() {
		canceler = registerObserver(event, target, method);
	}
	
	@Override
	public void destroy() {
		// A failing canceler is only logged, so super.destroy still runs; nulling it makes a
		// second destroy skip this step.
		if (null != canceler) {
			try {
				canceler.run();
			} catch (Exception e) {
				logger.error("destroy:", e);
			}
			canceler = null;
		}
		super.destroy();
	}

}
