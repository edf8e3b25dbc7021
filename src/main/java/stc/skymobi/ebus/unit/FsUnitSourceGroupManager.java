/*
 * Polls one folder and publishes its regular files on the bus as a List of FileUnitSources under
 * the configured event. It fires only when the set of absolute paths or any lastModified differs
 * from the previous look. setPath, setEventBus and setEvent must all be called before start. start
 * looks once on the caller's thread, then a daemon thread looks about every second until stop.
 * look and the lifecycle methods are synchronized on the manager, so two looks never overlap.
 */
package stc.skymobi.ebus.unit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.ebus.EventBus;

/**
 * Watches the files of a folder, subfolders left out. On the first look, and each time the files
 * or their lastModified change, it fires the event with the List of their UnitSources.
 */
public class FsUnitSourceGroupManager {
	private static final Logger logger = LoggerFactory.getLogger(FsUnitSourceGroupManager.class);

	private String path;
	private EventBus eventBus;
	private String event;
	private Map<String, Long> lastLook;
	private volatile Thread monitor;

	public void setPath(String path) {
		this.path = path;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	/**
	 * Looks at the folder at once, then about once a second on a daemon thread.
	 */
	public synchronized void start() {
		look();
		monitor = new Thread("monitor " + path) {
			@Override
			public void run() {
				// stop sets monitor to null, so the loop ends after the current pass even if the
				// interrupt lands outside sleep.
				while (this == monitor) {
					try {
						// The real interval is one second plus however long the previous look
						// took.
						Thread.sleep(1000L);
						look();
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						// Any other failure is logged and the thread keeps watching.
						logger.error("failed to look at {}, reason {}", path, e);
					}
				}
			}
		};
		monitor.setDaemon(true);
		monitor.start();
	}

	public synchronized void stop() {
		Thread t = monitor;
		monitor = null;
		if (null != t) t.interrupt();
	}

	private synchronized void look() {
		Map<String, Long> files = new HashMap<String, Long>();
		List<UnitSource> sources = new ArrayList<UnitSource>();
		// listFiles gives null when the path is missing or is not a folder. That counts as an
		// empty folder, so removing the folder fires an empty list once.
		File[] all = new File(path).listFiles();
		if (null != all) {
			for (File file : all) {
				if (!file.isFile()) continue;
				FileUnitSource source = new FileUnitSource(file);
				files.put(source.getName(), source.lastModified());
				sources.add(source);
			}
		}
		// On the first look lastLook is null, so even an empty folder fires once. A file rewritten
		// without a change in lastModified goes unseen.
		if (files.equals(lastLook)) return;
		lastLook = files;
		eventBus.fireEvent(event, sources);
	}
}
