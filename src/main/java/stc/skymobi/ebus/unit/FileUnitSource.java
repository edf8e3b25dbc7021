/*
 * Wraps one file as a UnitSource: the absolute path is its name and the extension after the last
 * dot is its type. lastModified is read once at construction, so later edits to the file do not
 * change this source. Each getInputStream call opens a fresh stream, which the caller must close.
 */
package stc.skymobi.ebus.unit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.FilenameUtils;

/**
 * UnitSource of a file: named by its absolute path, typed by its extension.
 */
public class FileUnitSource implements UnitSource {
	private final File file;
	private final long lastModified;

	public FileUnitSource(File file) {
		this.file = file;
		// This snapshot is what FsUnitSourceGroupManager compares between looks and what
		// UnitGroupBooter stores for each running unit.
		this.lastModified = file.lastModified();
	}

	@Override
	public String getName() {
		return file.getAbsolutePath();
	}

	@Override
	public InputStream getInputStream() {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			// A missing file surfaces to the caller as an unchecked exception.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	public String getType() {
		// For "app.zip" this gives "zip". UnitGroupBooter.createUnit matches types
		// case-sensitively, so "APP.ZIP" gives "ZIP" and is refused.
		return FilenameUtils.getExtension(file.getName());
	}
}
