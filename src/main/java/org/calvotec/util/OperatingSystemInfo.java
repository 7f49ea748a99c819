package org.calvotec.util;

/**
 * The operating system the client runs on, read once from the {@code os.name} property.
 */
public final class OperatingSystemInfo {

	/** The platforms the client tells apart; any system that is neither Windows nor macOS counts as Linux. */
	public enum OsType {
		WINDOWS, MAC, LINUX
	}

	private static final OperatingSystemInfo INSTANCE = new OperatingSystemInfo(System.getProperty("os.name", ""));

	private final OsType osType;

	private OperatingSystemInfo(String osName) {
		osType = osName.startsWith("Windows") ? OsType.WINDOWS
				: osName.startsWith("Mac") ? OsType.MAC : OsType.LINUX;
	}

	public static OperatingSystemInfo getInstance() {
		return INSTANCE;
	}

	public OsType getOsType() {
		return osType;
	}

	public boolean isMac() {
		return osType == OsType.MAC;
	}

	public boolean isLinux() {
		return osType == OsType.LINUX;
	}
}
