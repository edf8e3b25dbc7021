/*
 * Checks that TypeSelectTransformer picks a transformer by the input's exact class. Integer 5 maps
 * to "5" through the Integer entry. Long 5L gives null even though Long is a Number and Number is
 * routed, and an unrouted String also gives null.
 */
package stc.skymobi.ebus.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.TransformerUtils;
import org.junit.Test;

public class TypeSelectTransformerTest {
	@Test
	public void onlyTheExactRoutedClassIsTransformed() {
		Map<Class<?>, Transformer> router = new HashMap<Class<?>, Transformer>();
		router.put(Integer.class, TransformerUtils.stringValueTransformer());
		router.put(Number.class, TransformerUtils.stringValueTransformer());
		TypeSelectTransformer transformer = new TypeSelectTransformer();
		transformer.setTypeRouter(router);
		assertEquals("5", transformer.transform(5));
		assertNull(transformer.transform(5L));
		assertNull(transformer.transform("x"));
	}
}
