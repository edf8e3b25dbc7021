package stc.skymobi.ebus.unit;

import stc.skymobi.util.Pair;

/**
 * create a EventUnit from a unit source
 * 
 *
 */
public interface UnitBuilder {
	/**
	 * create a EventUnit from a unit source
	 * @param source the unit source
	 * @return <code>new Pair(EventUnitObject, Why-faild if failed to load the unit)</code>
	 */
	public Pair<EventUnit, String> createUnit(UnitSource source);
}
