/*
 * Routes each input to a transformer picked by the input's runtime class, returning null when the
 * input is null or no transformer is mapped for that class. setTypeRouter replaces the map with a
 * copy that skips null transformers.
 */
package stc.skymobi.ebus.transformer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Transformer;

/**
 * select to different transformer by the type of the inbound object.
 * 
 *
 */
public class TypeSelectTransformer implements Transformer {
	private Map<Class<?>, Transformer> typeRouter = new HashMap<Class<?>, Transformer>();

	public Map<Class<?>, Transformer> getTypeRouter() {
		return Collections.unmodifiableMap(typeRouter);
	}

	public void setTypeRouter(Map<Class<?>, Transformer> typeRouter) {
		this.typeRouter.clear();
		for (Map.Entry<Class<?>, Transformer> entry : typeRouter.entrySet()) {
			if (null == entry.getValue()) continue;
			this.typeRouter.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Object transform(Object input) {
		if (null == input) return null;
		// Exact class match: an ArrayList input finds only an ArrayList key, never a List or
		// Object key.
		Transformer transformer = typeRouter.get(input.getClass());
		if (null == transformer) return null;

		return transformer.transform(input);
	}
	
}
