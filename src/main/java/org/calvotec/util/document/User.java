package org.calvotec.util.document;

import java.util.Objects;

/**
 * A user of the model database, known by name and key.
 */
public class User {
	/** The name of the shared guest account. */
	public static final String GUEST_NAME = "vcellguest";

	private final String name;
	private final KeyValue key;

	public User(String name, KeyValue key) {
		this.name = name;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public KeyValue getID() {
		return key;
	}

	public boolean compareEqual(User other) {
		return null != other && name.equals(other.name) && Objects.equals(key, other.key);
	}

	public static boolean isGuest(String userName) {
		return GUEST_NAME.equals(userName);
	}

	@Override
	public String toString() {
		return name;
	}
}
