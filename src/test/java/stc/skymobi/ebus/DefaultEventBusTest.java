/*
 * Runs every observer synchronously through a direct executor, so each fireEvent has delivered
 * before the next line and the asserts need no waiting. The tests cover % wildcard matching,
 * argument passing to closure and reflective method observers, cancelling through the returned
 * Runnable, and that throwing observers do not stop later ones.
 */
package stc.skymobi.ebus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

import stc.skymobi.util.ClosureEx;

public class DefaultEventBusTest {
	/**
	 * Runs the task on the calling thread, which makes fireEvent synchronous in these tests.
	 */
	private static final Executor DIRECT = new Executor() {
		@Override
		public void execute(Runnable command) {
			command.run();
		}
	};

	private final EventBus bus = new DefaultEventBus();
	private final List<Object[]> got = new ArrayList<Object[]>();
	private final ClosureEx record = new ClosureEx() {
		@Override
		public void execute(Object... args) {
			got.add(args);
		}
	};

	public static class Target {
		public final List<Object> got = new ArrayList<Object>();

		public void on(String name, Integer count) {
			got.add(name + count);
		}
	}

	/**
	 * Registers a recording observer for the pattern and fires the event with no arguments. It
	 * cancels again so observers do not pile up across calls, then tells whether anything arrived.
	 */
	private boolean matches(String pattern, String event) {
		got.clear();
		Runnable canceler = bus.registerObserver(DIRECT, pattern, record);
		bus.fireEvent(event);
		canceler.run();
		return !got.isEmpty();
	}

	@Test
	public void percentStandsForAnyRunAndTheRestIsLiteral() {
		assertTrue(matches("a.b", "a.b"));
		assertFalse(matches("a.b", "axb"));
		// The dot in "a.%" is literal, and the tail after it may be empty, as the next line shows.
		assertTrue(matches("a.%", "a.b.c"));
		assertTrue(matches("a.%", "a."));
		assertFalse(matches("a.%", "b.a.c"));
		assertTrue(matches("a%c", "a.x.c"));
		assertFalse(matches("a%c", "a.x.d"));
		// Matching covers the whole name, so a pattern without % must equal the event exactly.
		assertFalse(matches("a", "ab"));
		assertFalse(matches("b", "abc"));
	}

	@Test
	public void closureAndMethodObserversGetTheArgs() {
		Target target = new Target();
		bus.registerObserver(DIRECT, "ev", record);
		// Target.on(String, Integer) is found by name and by its two parameters. The argument 2 is
		// boxed to Integer, so Method.invoke accepts it.
		bus.registerObserver(DIRECT, "ev", target, "on");
		bus.fireEvent("ev", "n", 2);
		assertArrayEquals(new Object[] { "n", 2 }, got.get(0));
		assertEquals("n2", target.got.get(0));
	}

	@Test
	public void cancelerStopsDelivery() {
		Runnable canceler = bus.registerObserver(DIRECT, "ev", record);
		canceler.run();
		bus.fireEvent("ev", 1);
		assertTrue(got.isEmpty());
	}

	@Test
	public void failingObserverDoesNotStopTheOthers() {
		bus.registerObserver(DIRECT, "ev", new ClosureEx() {
			@Override
			public void execute(Object... args) throws Exception {
				throw new Exception("boom");
			}
		});
		// No method named missing exists, so this observer throws NoSuchMethodException, which the
		// bus logs just like the first failure.
		bus.registerObserver(DIRECT, "ev", new Target(), "missing");
		bus.registerObserver(DIRECT, "ev", record);
		bus.fireEvent("ev", 1);
		// record sits behind two failing observers in registration order and still got exactly one
		// delivery.
		assertEquals(1, got.size());
	}
}
