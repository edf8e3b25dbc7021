/*
 * Loads the zip app named by the first argument onto a fresh bus, then keeps firing "greet" with
 * the second argument until some unit fires "reply" or the tries run out. It prints the first
 * reply, or null, and then tears down the app and the observer's executor. The reply observer runs
 * on its own single thread and hands values to the main thread through a blocking queue.
 */
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stc.skymobi.ebus.DefaultEventBus;
import stc.skymobi.ebus.unit.FileUnitSource;
import stc.skymobi.ebus.unit.ZipEventUnitImpl;
import stc.skymobi.util.ClosureEx;

/**
 * Loads a zip app on a bus, fires "greet" with a value and prints the units' "reply".
 * Usage: Example app.zip value
 */
public class Example {
	public static void main(String[] args) throws Exception {
		DefaultEventBus bus = new DefaultEventBus();
		final BlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();
		ExecutorService exec = Executors.newSingleThreadExecutor();
		bus.registerObserver(exec, "reply", new ClosureEx() {
			@Override
			public void execute(Object... reply) {
				// Only the first argument of each reply event is queued.
				replies.add(reply[0]);
			}
		});

		ZipEventUnitImpl app = new ZipEventUnitImpl(new FileUnitSource(new File(args[0])), null);
		Object ctx = app.init(bus);
		// The app inits its units on a thread of its own: ask until they answer.
		Object reply = null;
		// There are up to 100 tries, each waiting 100 ms, so null is printed after roughly ten
		// seconds without an answer.
		for (int i = 0; i < 100 && null == reply; i++) {
			bus.fireEvent("greet", args[1]);
			reply = replies.poll(100, TimeUnit.MILLISECONDS);
		}
		System.out.println("reply: " + reply);

		app.destroy(ctx);
		// The executor's thread is not a daemon, so without shutdown it would keep the JVM running
		// after main returns.
		exec.shutdown();
	}
}
