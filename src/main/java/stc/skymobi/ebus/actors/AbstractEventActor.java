/*
 * Gives each subclass one single-thread executor whose thread is named after the actor, and
 * registers observers on the bus through it. Every callback of one actor therefore runs on that
 * thread, in the order the bus submits them. destroy shuts the executor down with shutdownNow,
 * which interrupts a running callback and drops the queued ones.
 */
package stc.skymobi.ebus.actors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.util.ClosureEx;

/**
 * Base of the event actors. An actor handles its events one at a time, in order, on one thread
 * named after it.
 */
public abstract class AbstractEventActor {
	private final EventBus ebus;
	private final ExecutorService exec;

	public AbstractEventActor(EventBus ebus, final String name) {
		this.ebus = ebus;
		// The thread is made when the first callback is submitted, and it takes its daemon flag
		// from the thread that submits it.
		this.exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, name);
			}
		});
	}

	/**
	 * @return the bus's handler to un-register the observer
	 */
	protected Runnable registerObserver(String event, Object target, String method) {
		return ebus.registerObserver(exec, event, target, method);
	}

	/**
	 * @return the bus's handler to un-register the observer
	 */
	protected Runnable registerObserver(String event, ClosureEx cb) {
		return ebus.registerObserver(exec, event, cb);
	}

	/**
	 * Stops the actor's thread.
	 */
	public void destroy() {
		exec.shutdownNow();
	}
}
