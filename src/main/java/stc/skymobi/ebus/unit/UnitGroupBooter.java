/*
 * Maps a source's type to an EventUnit kind, and keeps a map from source name to running unit in
 * line with each list of sources it is handed. An example of such a list is the one
 * FsUnitSourceGroupManager fires. Each list first destroys units whose source is gone or whose
 * lastModified differs, then creates and inits a unit for every name no longer in the map.
 * onUnitsChanged and destroy are synchronized on the booter, so overlapping lists are applied one
 * after another. setEventBus must come before the first list, because every unit is inited on that
 * bus.
 */
package stc.skymobi.ebus.unit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.util.Pair;

/**
 * Creates units by the type of their source and keeps the running units in line with a list of
 * sources, by source name.
 */
public class UnitGroupBooter implements UnitBuilder {
	private static final Logger logger = LoggerFactory.getLogger(UnitGroupBooter.class);

	private EventBus eventBus;
	private ApplicationContext rootAppCtx;
	/**
	 * Keyed by UnitSource.getName. Only units whose init returned a non-null context are kept.
	 */
	private Map<String, RunningUnit> units = new HashMap<String, RunningUnit>();

	/**
	 * A unit with the context its init returned and the lastModified of its source.
	 */
	private static class RunningUnit {
		private final EventUnit unit;
		private final Object ctx;
		private final long lastModified;

		RunningUnit(EventUnit unit, Object ctx, long lastModified) {
			this.unit = unit;
			this.ctx = ctx;
			this.lastModified = lastModified;
		}
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public void setRootAppCtx(ApplicationContext rootAppCtx) {
		this.rootAppCtx = rootAppCtx;
	}

	@Override
	public Pair<EventUnit, String> createUnit(UnitSource source) {
		String type = source.getType();
		// Types are compared exactly, case included. rootAppCtx, which may be null, is passed on
		// to the Spring and zip units.
		if ("xml".equals(type)) {
			return new Pair<EventUnit, String>(new SpringEventUnitImpl(source, rootAppCtx), null);
		} else if ("bsh".equals(type)) {
			BshEventUnitImpl unit = new BshEventUnitImpl();
			unit.setUnitSource(source);
			return new Pair<EventUnit, String>(unit, null);
		} else if ("zip".equals(type)) {
			return new Pair<EventUnit, String>(new ZipEventUnitImpl(source, rootAppCtx), null);
		}
		// A refusal is a Pair of a null unit and the reason, so an unknown type never yields a
		// null Pair.
		return new Pair<EventUnit, String>(null, "unknown unit type [" + type + "]");
	}

	/**
	 * New sources are created and inited, gone ones destroyed, changed ones destroyed and created
	 * anew. A source that is refused or fails is logged and left out.
	 */
	public synchronized void onUnitsChanged(List<UnitSource> sources) {
		// Indexing by name lets each running unit find its current source with a single lookup.
		Map<String, UnitSource> latest = new HashMap<String, UnitSource>();
		for (UnitSource source : sources) {
			latest.put(source.getName(), source);
		}
		for (Iterator<Map.Entry<String, RunningUnit>> it = units.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, RunningUnit> entry = it.next();
			UnitSource source = latest.get(entry.getKey());
			// Suppose a unit started from a.bsh at lastModified 1000. It is destroyed when the new
			// list has a.bsh at 3000 or has no a.bsh at all. Because it also leaves the map here,
			// the loop below recreates it from the new source.
			if (null == source || source.lastModified() != entry.getValue().lastModified) {
				destroyUnit(entry.getValue());
				// Removal goes through the iterator, because removing from the HashMap directly
				// while iterating its entries would throw ConcurrentModificationException.
				it.remove();
			}
		}
		for (UnitSource source : sources) {
			// A name still in the map is an unchanged unit and keeps running.
			if (units.containsKey(source.getName())) continue;
			Pair<EventUnit, String> created = createUnit(source);
			if (null == created.getFirst()) {
				logger.warn("unit {} refused: {}", source.getName(), created.getSecond());
				continue;
			}
			try {
				Object ctx = created.getFirst().init(eventBus);
				// A null context means init failed without throwing. The unit is not kept, so the
				// next list that reaches this loop tries it again.
				if (null == ctx) {
					logger.warn("unit {} failed to init", source.getName());
					continue;
				}
				// The stored lastModified comes from this source object, and it is the value the
				// next list is compared against.
				units.put(source.getName(), new RunningUnit(created.getFirst(), ctx, source.lastModified()));
				logger.info("unit {} inited", source.getName());
			} catch (Exception e) {
				logger.error("failed to init unit {}, reason {}", source.getName(), e);
			}
		}
	}

	private void destroyUnit(RunningUnit running) {
		try {
			running.unit.destroy(running.ctx);
			logger.info("unit {} destroyed", running.unit.getDescription());
		} catch (Exception e) {
			// A failing destroy is only logged. Both callers still drop the unit from the map, so
			// it is never destroyed twice.
			logger.error("failed to destroy unit {}, reason {}", running.unit.getDescription(), e);
		}
	}

	/**
	 * Destroys every running unit.
	 */
	public synchronized void destroy() {
		for (RunningUnit running : units.values()) {
			destroyUnit(running);
		}
		units.clear();
	}
}
