/*
 * Tests both actor kinds against a real DefaultEventBus. Each event is delivered on the actor's
 * own thread, so results arrive asynchronously through a static queue, and next waits up to two
 * seconds for one. After destroy, 200 ms with nothing arriving is taken as no delivery.
 * DefaultEventActor should trim its event name and call the target's method. MultiEventActor
 * should register one closure per map key and drop keys mapped to null.
 */
package stc.skymobi.ebus.actors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stc.skymobi.ebus.DefaultEventBus;
import stc.skymobi.ebus.EventBus;
import stc.skymobi.util.ClosureEx;

public class EventActorTest {
	private final EventBus bus = new DefaultEventBus();
	/**
	 * It is static because the static Target and recordAs write to it, and each test clears it
	 * first.
	 */
	private static final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

	public static class Target {
		public void on(Object value) {
			got.add(value);
		}
	}

	private static ClosureEx recordAs(final String tag) {
		return new ClosureEx() {
			@Override
			public void execute(Object... args) {
				got.add(tag + args[0]);
			}
		};
	}

	private static Object next() throws InterruptedException {
		return got.poll(2, TimeUnit.SECONDS);
	}

	@Test
	public void defaultActorBindsTargetMethodToTrimmedEventUntilDestroyed() throws Exception {
		got.clear();
		DefaultEventActor actor = new DefaultEventActor(bus, "default");
		actor.setTarget(new Target());
		actor.setMethod("on");
		actor.setEvent("  ping ");
		actor.start();
		bus.fireEvent("ping", "x");
		assertEquals("x", next());
		actor.destroy();
		bus.fireEvent("ping", "y");
		// The event fired after destroy must not reach the target.
		assertNull(got.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void multiActorBindsEachMappedClosureUntilDestroyed() throws Exception {
		got.clear();
		MultiEventActor actor = new MultiEventActor(bus, "multi");
		Map<String, ClosureEx> closures = new HashMap<String, ClosureEx>();
		closures.put("a", recordAs("a"));
		closures.put("b", recordAs("b"));
		// A key mapped to null is expected to be left out of getClosures, as the next assertion
		// checks.
		closures.put("c", null);
		actor.setClosures(closures);
		assertFalse(actor.getClosures().containsKey("c"));
		actor.start();
		bus.fireEvent("a", 1);
		assertEquals("a1", next());
		bus.fireEvent("b", 2);
		assertEquals("b2", next());
		actor.destroy();
		bus.fireEvent("a", 3);
		bus.fireEvent("b", 4);
		assertNull(got.poll(200, TimeUnit.MILLISECONDS));
	}
}
