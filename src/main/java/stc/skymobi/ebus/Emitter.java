package stc.skymobi.ebus;

/**
 * Event source.
 */
public interface Emitter {
	/**
	 * <p>Triggers an event to happen. A few examples:
	 * <pre>
	 * 	// no arguments
	 * 	emitter.emit();
	 * 
	 * 	// single argument
	 * 	emitter.emit("One arg");
	 * 
	 * 	// arguments array (varargs)
	 * 	final String[] args = getArgsArray();
	 * 	emitter.emit(args);
	 * 
	 *  // multiple arguments (varargs)
	 * 	emitter.emit(arg0, arg1, arg2, arg3/[, arg4[, ...]]);
	 * </pre>
	 * </p>
	 * @param args the event arguments. can only be {@code null} if no arguments exist.
	 */
	public void emit(Object... args);
}
