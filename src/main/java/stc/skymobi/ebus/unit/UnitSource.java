/*
 * Describes a loadable unit by name, content stream, modification time and type.
 */
package stc.skymobi.ebus.unit;

import java.io.InputStream;

public interface UnitSource {
	public String getName();
	public InputStream getInputStream();
	public long lastModified();
	public String getType();
}
