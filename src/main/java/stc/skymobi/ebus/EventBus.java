package stc.skymobi.ebus;

import java.util.concurrent.Executor;

import stc.skymobi.util.ClosureEx;

/**
 * the event bus
 */
public interface EventBus {
	/**
	 * register an observer closure to the event bus and with a executor
	 * @param e The executor which runs the closure
	 * @param event a wildcard pattern of event names, NOTE: use % as the event name wildcard
	 * @param cb the closure to be executed
	 * @return handler to un-register the observer
	 */
	public Runnable registerObserver(Executor e, String event, ClosureEx cb);
	
	/**
	 * register an observer callback to the event bus and with a executor
	 * @param e The executor which runs the callback
	 * @param event a wildcard pattern of event names, NOTE: use % as the event name wildcard
	 * @param observer the object whose method is called
	 * @param method the name of the method to be called
	 * @return handler to un-register the observer
	 */
	public Runnable registerObserver(Executor e, String event, Object observer, String method);
		
	/**
	 * send a event to the event bus, 
	 * @param event full name of the event, NOTE: can only contain event name, no wildcard supported
	 * @param args arguments to be send with the event
	 */
	public void fireEvent(String event, Object... args);
}
