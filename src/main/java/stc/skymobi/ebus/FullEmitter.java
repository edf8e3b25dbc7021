package stc.skymobi.ebus;

/**
 * full mode Emitter interface
 */
public interface FullEmitter extends Emitter {
	/**
	 * call destroy to stop logic of the EventBus which provide the Emitter
	 */
	public void destroy();
}
