/*
 * Wires the whole reload chain on one bus. FsUnitSourceGroupManager watches a temporary folder and
 * fires "units". A DefaultEventActor passes each list to UnitGroupBooter.onUnitsChanged on its own
 * thread. The BeanShell units made by script report their init and destroy as "unit.init" and
 * "unit.destroy", which the "unit.%" observer collects. The test writes, rewrites and deletes one
 * file and reads back the expected sequence of versions.
 */
package stc.skymobi.ebus.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stc.skymobi.ebus.DefaultEventBus;
import stc.skymobi.ebus.actors.DefaultEventActor;
import stc.skymobi.util.ClosureEx;
import stc.skymobi.util.Pair;

public class UnitGroupBooterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A BeanShell unit which fires "unit.init" and "unit.destroy" with its version. */
	static String script(String version) {
		// The script defines init, destroy and getDescription and casts this to EventUnit, so the
		// script object itself serves as the unit. init returns the bus as its non-null context,
		// and destroy receives it back.
		return "import stc.skymobi.ebus.unit.EventUnit;\n"
				+ "init(bus) { bus.fireEvent(\"unit.init\", new Object[] { \"" + version + "\" }); return bus; }\n"
				+ "destroy(bus) { bus.fireEvent(\"unit.destroy\", new Object[] { \"" + version + "\" }); }\n"
				+ "getDescription() { return \"" + version + "\"; }\n"
				+ "(EventUnit) this;\n";
	}

	@Test
	public void unitsFollowTheFilesOfTheWatchedFolder() throws Exception {
		DefaultEventBus bus = new DefaultEventBus();
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		bus.registerObserver(Executors.newSingleThreadExecutor(), "unit.%", new ClosureEx() {
			@Override
			public void execute(Object... args) {
				got.add(args[0].toString());
			}
		});
		UnitGroupBooter booter = new UnitGroupBooter();
		booter.setEventBus(bus);
		DefaultEventActor actor = new DefaultEventActor(bus, "booter");
		actor.setTarget(booter);
		actor.setMethod("onUnitsChanged");
		actor.setEvent("units");
		actor.start();
		File unit = new File(tmp.getRoot(), "a.bsh");
		FileUtils.write(unit, script("v1"), StandardCharsets.UTF_8);
		FsUnitSourceGroupManager manager = new FsUnitSourceGroupManager();
		manager.setPath(tmp.getRoot().getPath());
		manager.setEventBus(bus);
		manager.setEvent("units");
		manager.start();
		try {
			// The first look happens inside start, so v1 is inited straight away. The 5 s wait
			// covers the actor thread.
			assertEquals("v1", got.poll(5, TimeUnit.SECONDS));

			FileUtils.write(unit, script("v2"), StandardCharsets.UTF_8);
			// Moving lastModified 2 s ahead makes sure the next look sees a different value, even
			// if the rewrite landed on the same timestamp.
			unit.setLastModified(unit.lastModified() + 2000);
			// The old unit's destroy comes before the new one's init, because onUnitsChanged
			// removes stale units first.
			assertEquals("v1", got.poll(5, TimeUnit.SECONDS));
			assertEquals("v2", got.poll(5, TimeUnit.SECONDS));

			unit.delete();
			// Deleting the file leaves an empty list, so v2 is destroyed.
			assertEquals("v2", got.poll(5, TimeUnit.SECONDS));
			// Nothing more may arrive within 1.5 s, because later looks see the same empty folder
			// and fire nothing.
			assertNull(got.poll(1500, TimeUnit.MILLISECONDS));
		} finally {
			manager.stop();
			actor.destroy();
		}

		// Once watching has stopped, a .txt source is refused with a reason instead of a unit.
		File other = tmp.newFile("notes.txt");
		Pair<EventUnit, String> refused = booter.createUnit(new FileUnitSource(other));
		assertNull(refused.getFirst());
		assertNotNull(refused.getSecond());
	}
}
