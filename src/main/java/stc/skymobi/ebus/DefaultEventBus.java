/*
 * Keeps observers, each made of an executor, a compiled event pattern and a callback, and on
 * fireEvent hands every matching callback to its own executor. Delivery order and threading
 * therefore depend on the executors given at registration. Registration returns a Runnable that
 * removes that observer again. The copy-on-write list lets fireEvent iterate while other threads
 * register or cancel, and a fire sees the list as it stood when iteration began. Method observers
 * are wrapped as callbacks that look up a public method by name and argument count on each
 * delivery.
 */
package stc.skymobi.ebus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.util.ClosureEx;

/**
 * The default EventBus. Each observer runs on its own executor, so fireEvent does not wait for
 * them.
 */
public class DefaultEventBus implements EventBus {
	private static final Logger logger = LoggerFactory.getLogger(DefaultEventBus.class);

	private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();

	private static class Observer {
		private final Executor executor;
		private final Pattern pattern;
		private final ClosureEx cb;

		Observer(Executor executor, Pattern pattern, ClosureEx cb) {
			this.executor = executor;
			this.pattern = pattern;
			this.cb = cb;
		}
	}

	/**
	 * % stands for any run of characters, every other character is literal.
	 */
	private static Pattern toPattern(String event) {
		StringBuilder regex = new StringBuilder();
		// The -1 limit keeps trailing empty parts, so "a.%" splits into "a." and "" and the regex
		// ends in .*. Without it the trailing % would vanish and "a.%" would match only "a.".
		String[] parts = event.split("%", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) regex.append(".*");
			regex.append(Pattern.quote(parts[i]));
		}
		// For example "a%c" becomes the quoted "a", then .*, then the quoted "c". DOTALL lets %
		// span line breaks as well.
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	@Override
	public Runnable registerObserver(Executor e, String event, ClosureEx cb) {
		final Observer observer = new Observer(e, toPattern(event), cb);
		observers.add(observer);
		return new Runnable() {
			@Override
			public void run() {
				// Removal is by this Observer's identity, since equals is not overridden. Running
				// the canceler again does nothing, and other registrations of the same callback
				// stay.
				observers.remove(observer);
			}
		};
	}

	/**
	 * The public method of that name, which takes as many parameters as the event has arguments,
	 * is called.
	 */
	@Override
	public Runnable registerObserver(Executor e, String event, final Object observer, final String method) {
		return registerObserver(e, event, new ClosureEx() {
			@Override
			public void execute(Object... args) throws Exception {
				// A null varargs array counts as zero arguments, so it selects a no-parameter
				// method.
				int count = null == args ? 0 : args.length;
				// getMethods lists public methods, inherited ones included. The first one with the
				// right name and parameter count is used, whatever its parameter types.
				for (Method m : observer.getClass().getMethods()) {
					if (m.getName().equals(method) && m.getParameterTypes().length == count) {
						// An exception thrown by the target arrives wrapped in
						// InvocationTargetException and is logged by the catch in fireEvent.
						m.invoke(observer, args);
						return;
					}
				}
				throw new NoSuchMethodException(method + " with " + count + " parameters in " + observer.getClass());
			}
		});
	}

	@Override
	public void fireEvent(final String event, final Object... args) {
		for (final Observer observer : observers) {
			// matches() needs the whole event name to fit the pattern, so "a" does not match "ab".
			if (!observer.pattern.matcher(event).matches()) continue;
			observer.executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Every matching observer receives the same args array. An Exception from
						// one callback is logged here, so it never stops the observers after it.
						observer.cb.execute(args);
					} catch (Exception e) {
						logger.error("observer of event [" + event + "] failed:", e);
					}
				}
			});
		}
	}
}
