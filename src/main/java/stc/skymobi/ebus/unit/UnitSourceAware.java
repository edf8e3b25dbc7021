package stc.skymobi.ebus.unit;

/**
 * configure the UnitSource to the instance which have the interface
 * 
 *
 */
public interface UnitSourceAware {
	/**
	 * BshEventUnitImpl reads this source in init, so call this first.
	 */
	public void setUnitSource(UnitSource source);
}
