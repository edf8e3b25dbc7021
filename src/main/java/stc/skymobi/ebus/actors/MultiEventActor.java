/*
 * Registers one closure per event pattern from a map and collects each returned cancel Runnable in
 * dtors, so destroy can unregister them all. setClosures copies the given entries and drops null
 * closures; start walks that copy, adding one canceler per entry on every call.
 */
package stc.skymobi.ebus.actors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.util.ClosureEx;

public class MultiEventActor extends AbstractEventActor {
	private static final Logger logger = LoggerFactory.getLogger(MultiEventActor.class);
	
	private List<Runnable> dtors = new ArrayList<Runnable>();
	private Map<String, ClosureEx> closures = new HashMap<String, ClosureEx>();
	
	public Map<String, ClosureEx> getClosures() {
		// Read-only view of the live map, so later setClosures calls show through it.
		return Collections.unmodifiableMap(closures);
	}
	
	public Map<String, String> getEventMapping() {
		Map<String, String> ret = new HashMap<String, String>();
		for (Map.Entry<String, ClosureEx> entry : closures.entrySet()) {
			// Each value becomes the closure's toString, and a fresh map is built on every call.
			ret.put(entry.getKey(), entry.getValue().toString());
		}
		return ret;
	}

	public void setClosures(Map<String, ClosureEx> closures) {
		// The old entries are dropped first, so a null argument throws after the map has already
		// been emptied; the caller's map itself is not kept.
		this.closures.clear();
		for (Map.Entry<String, ClosureEx> entry : closures.entrySet()) {
			if (null == entry.getValue()) continue;
			this.closures.put(entry.getKey(), entry.getValue());
		}
	}

	public MultiEventActor(EventBus ebus, String name) {
		super(ebus, name);
	}

	public void start() {
		for (Map.Entry<String, ClosureEx> entry : closures.entrySet()) {
			String event = entry.getKey();
			dtors.add(registerObserver(event, entry.getValue()));
		}
	}
	
	@Override
	public void destroy() {
		// Every canceler runs even if an earlier one throws; exceptions are logged, and the list
		// is then emptied.
		for (Runnable canceler : dtors) {
			try {
				canceler.run();
			} catch (Exception e) {
				logger.error("destroy:", e);
			}
		}
		dtors.clear();
		super.destroy();
	}
	
	

}
