/*
 * Checks that VCellConfiguration writes values to the properties file named by FILE_PROPERTY, and
 * that putting null removes a key.
 */
package cbit.vcell.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VCellConfigurationTest {

	@Test
	void savedValuesAreOnDiskAndNullRemovesThem(@TempDir Path folder) throws Exception {
		// The settings folder does not exist yet, so putValue has to create it before writing.
		Path file = folder.resolve("settings/vcell.properties");
		System.setProperty(VCellConfiguration.FILE_PROPERTY, file.toString());
		try {
			VCellConfiguration.putValue("theme", "Metal");
			VCellConfiguration.putValue("size", "14");
			assertEquals("Metal", VCellConfiguration.getValue("theme", null));
			// A new start reads the same file.
			Properties onDisk = new Properties();
			try (Reader in = new FileReader(file.toFile())) {
				onDisk.load(in);
			}
			assertEquals("14", onDisk.getProperty("size"));

			// Null deletes theme, so its default is returned while size is left untouched.
			VCellConfiguration.putValue("theme", null);
			assertEquals("none", VCellConfiguration.getValue("theme", "none"));
			assertEquals("14", VCellConfiguration.getValue("size", null));
		} finally {
			// Cleared so the property does not reach later tests.
			System.clearProperty(VCellConfiguration.FILE_PROPERTY);
		}
	}
}
