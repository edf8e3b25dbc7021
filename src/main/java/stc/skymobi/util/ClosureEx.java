package stc.skymobi.util;

/**
 * A closure which takes the event arguments and may throw.
 */
public interface ClosureEx {
	/**
	 * @param args the arguments of the event
	 */
	public void execute(Object... args) throws Exception;
}
