/*
 * Builds JDK dynamic proxies of one interface whose handler reads the volatile impl on every call.
 * A proxy handed out early therefore starts working once setImpl is called and follows any later
 * setImpl. Exceptions thrown by the impl are unwrapped, so callers see them as if they had called
 * the impl directly.
 */
package stc.skymobi.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Builds a proxy of one interface, which forwards every call to the impl set at the time of the
 * call. Bean definitions get the proxy through the factory-method getProxy, before the impl is
 * set.
 */
public class ProxyBuilder<T> {
	private final Class<T> intf;
	private volatile T impl;

	public ProxyBuilder(Class<T> intf) {
		this.intf = intf;
	}

	public void setImpl(T impl) {
		this.impl = impl;
	}

	/**
	 * Every call makes a new proxy, and all of them share this builder's impl field. equals,
	 * hashCode and toString on a proxy are forwarded too. Before setImpl, impl is null and
	 * Method.invoke throws NullPointerException.
	 */
	public T getProxy() {
		return intf.cast(Proxy.newProxyInstance(intf.getClassLoader(), new Class<?>[] { intf },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try {
							return method.invoke(impl, args);
						} catch (InvocationTargetException e) {
							// Rethrowing the cause gives the caller the impl's own exception. Per
							// Proxy's rules, an undeclared checked exception reaches the caller as
							// UndeclaredThrowableException.
							throw e.getCause();
						}
					}
				}));
	}
}
