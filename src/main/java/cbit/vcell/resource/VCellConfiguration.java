package cbit.vcell.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The user's own settings: a key/value store kept in a properties file under the user's home,
 * so that it survives restarts. The system property {@value #FILE_PROPERTY} names another file.
 * Every call reads the file afresh, so a value saved by one part of the program is seen by all.
 */
public final class VCellConfiguration {

	/** The system property naming the settings file in place of the one under the user's home. */
	public static final String FILE_PROPERTY = "vcell.configuration.file";

	private VCellConfiguration() {
	}

	/** The saved value of the key, or the default when none is saved. */
	public static synchronized String getValue(String key, String defaultValue) {
		return read().getProperty(key, defaultValue);
	}

	/** Saves the value under the key; a null value removes the key. */
	public static synchronized void putValue(String key, String value) {
		Properties properties = read();
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		File file = file();
		File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
			throw new UncheckedIOException(new IOException("Could not create " + folder));
		}
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "VCell settings");
		} catch (IOException e) {
			throw new UncheckedIOException("Could not save the settings to " + file, e);
		}
	}

	private static Properties read() {
		Properties properties = new Properties();
		File file = file();
		if (!file.isFile()) {
			return properties;
		}
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read the settings from " + file, e);
		}
		return properties;
	}

	private static File file() {
		String named = System.getProperty(FILE_PROPERTY);
		return named != null ? new File(named)
				: new File(new File(System.getProperty("user.home"), ".vcell"), "vcell.properties");
	}
}
