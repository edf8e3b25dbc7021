/*
 * Checks that ConstantEventDispatchClosure fires its input on the bus under the configured event
 * name as a single argument, and fires nothing for null input. The observer runs on its own
 * thread, so the test waits up to two seconds for the one expected delivery. It then waits 200 ms
 * more to make sure no second delivery follows.
 */
package stc.skymobi.ebus.closure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stc.skymobi.ebus.DefaultEventBus;
import stc.skymobi.util.ClosureEx;

public class ConstantEventDispatchClosureTest {
	@Test
	public void inputIsFiredAsTheConstantEventAndNullIsNot() throws Exception {
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		DefaultEventBus bus = new DefaultEventBus();
		bus.registerObserver(Executors.newSingleThreadExecutor(), "const", new ClosureEx() {
			@Override
			public void execute(Object... args) {
				// Recording the argument count as well as the first argument means "1:v" proves
				// exactly one argument was fired.
				got.add(args.length + ":" + args[0]);
			}
		});
		ConstantEventDispatchClosure closure = new ConstantEventDispatchClosure();
		closure.setEventBus(bus);
		closure.setConstantEvent("const");
		closure.execute(null);
		closure.execute("v");
		assertEquals("1:v", got.poll(2, TimeUnit.SECONDS));
		// Only one entry ever arrives, so the null input fired nothing.
		assertNull(got.poll(200, TimeUnit.MILLISECONDS));
	}
}
