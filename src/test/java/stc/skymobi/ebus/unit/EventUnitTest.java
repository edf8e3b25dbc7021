/*
 * Tests the three EventUnit kinds against one bus, using test resources that answer "ping" with a
 * "pong" carrying the same argument. assertEchoesUntilDestroyed inits a unit and keeps pinging
 * until the first pong, because the unit may come up on another thread. It then destroys the unit,
 * checks that a later ping gets no answer, and returns the context init gave. The other tests
 * cover failing inits: a broken Spring file must close its parent context, and a broken script or
 * a zip without units.properties must make init return null.
 */
package stc.skymobi.ebus.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.GenericApplicationContext;

import stc.skymobi.ebus.DefaultEventBus;
import stc.skymobi.util.ClosureEx;

public class EventUnitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final DefaultEventBus bus = new DefaultEventBus();
	private final BlockingQueue<Object> pongs = new LinkedBlockingQueue<Object>();

	private File resource(String name) throws Exception {
		// The resources sit next to this class on the classpath, and converting the URI to a File
		// requires them to be plain files.
		return new File(getClass().getResource(name).toURI());
	}

	/** Inits the unit, which answers "ping" with "pong" once it is up, destroys it and gives its context. */
	private Object assertEchoesUntilDestroyed(EventUnit unit) throws Exception {
		// Pongs come in on a thread of their own and are handed to the test thread through the
		// queue.
		bus.registerObserver(Executors.newSingleThreadExecutor(), "pong", new ClosureEx() {
			@Override
			public void execute(Object... args) {
				pongs.add(args[0]);
			}
		});
		Object ctx = unit.init(bus);
		assertNotNull(ctx);
		Object reply = null;
		// There are up to 50 pings, 100 ms apart, which gives a unit about five seconds to come
		// up.
		for (int i = 0; i < 50 && null == reply; i++) {
			bus.fireEvent("ping", "x");
			reply = pongs.poll(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("x", reply);
		unit.destroy(ctx);
		// After destroy the unit must not answer, and 300 ms is allowed for any stray pong to show
		// up.
		bus.fireEvent("ping", "y");
		Thread.sleep(300);
		assertFalse(pongs.contains("y"));
		return ctx;
	}

	private File zip(String... namesAndContents) throws Exception {
		File file = new File(tmp.getRoot(), "app.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// The arguments are name and content pairs, so their count must be even: entry i is a name
		// and entry i+1 is its content.
		for (int i = 0; i < namesAndContents.length; i += 2) {
			out.putNextEntry(new ZipEntry(namesAndContents[i]));
			out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		out.close();
		return file;
	}

	@Test
	public void springUnitActsOnItsBusUntilDestroyed() throws Exception {
		// A Spring unit's context is an ApplicationContext. Its parent must exist, and it must be
		// closed once the unit is destroyed.
		ApplicationContext ctx = (ApplicationContext) assertEchoesUntilDestroyed(
				new SpringEventUnitImpl(new FileUnitSource(resource("echo.xml")), null));
		assertFalse(((ConfigurableApplicationContext) ctx.getParent()).isActive());
	}

	@Test
	public void failingSpringUnitClosesItsParentContext() throws Exception {
		final List<ApplicationContext> closed = new ArrayList<ApplicationContext>();
		GenericApplicationContext root = new GenericApplicationContext();
		root.addApplicationListener(new ApplicationListener<ContextClosedEvent>() {
			@Override
			public void onApplicationEvent(ContextClosedEvent event) {
				closed.add(event.getApplicationContext());
			}
		});
		root.refresh();
		File broken = tmp.newFile("broken.xml");
		// Rewriting every "stc.skymobi" in echo.xml to "no.such" is expected to make init throw a
		// BeansException.
		FileUtils.write(broken, FileUtils.readFileToString(resource("echo.xml"), StandardCharsets.UTF_8)
				.replace("stc.skymobi", "no.such"), StandardCharsets.UTF_8);
		try {
			new SpringEventUnitImpl(new FileUnitSource(broken), root).init(bus);
			fail();
		} catch (BeansException expected) {
		}
		// Exactly one ContextClosedEvent reached the root's listener during the failed init.
		assertEquals(1, closed.size());
	}

	@Test
	public void bshUnitActsOnItsBusUntilDestroyed() throws Exception {
		BshEventUnitImpl unit = new BshEventUnitImpl();
		unit.setUnitSource(new FileUnitSource(resource("echo.bsh")));
		assertEchoesUntilDestroyed(unit);
	}

	@Test
	public void failingBshScriptGivesNull() throws Exception {
		File broken = tmp.newFile("broken.bsh");
		// BeanShell that cannot be parsed must make init return null rather than throw.
		FileUtils.write(broken, "no such ( script", StandardCharsets.UTF_8);
		BshEventUnitImpl unit = new BshEventUnitImpl();
		unit.setUnitSource(new FileUnitSource(broken));
		assertNull(unit.init(bus));
	}

	@Test
	public void zipAppUnitsActOnTheBusGivenToInitUntilDestroyed() throws Exception {
		String echo = FileUtils.readFileToString(resource("echo.xml"), StandardCharsets.UTF_8);
		// The zip holds three entries: bin/units.properties pointing units.dir at units, the echo
		// unit in units, and an entry whose name climbs out of the extraction folder.
		File app = zip("bin/units.properties", "units.dir=units", "units/echo.xml", echo,
				"../escaped.txt", "out");
		assertEchoesUntilDestroyed(new ZipEventUnitImpl(new FileUnitSource(app), null));
		// escaped.txt must not appear next to app.zip, meaning the ../ entry was not written
		// outside the app's own folder.
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void zipWithoutUnitsPropertiesGivesNull() throws Exception {
		File app = zip("units/echo.xml", "<beans/>");
		assertNull(new ZipEventUnitImpl(new FileUnitSource(app), null).init(bus));
		// Any launcher thread named after the zip path must end within a second, even though init
		// failed.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(app.getPath() + " Launcher")) {
				thread.join(1000);
				assertFalse(thread.isAlive());
			}
		}
	}
}
