package org.calvotec.util.document;

import java.math.BigDecimal;

/**
 * Access shared with some named users besides the owner.
 */
public class GroupAccessSome extends GroupAccess {
	private final User[] normalGroupMembers;

	public GroupAccessSome(BigDecimal groupid, User[] normalGroupMembers) {
		super(groupid);
		this.normalGroupMembers = normalGroupMembers;
	}

	public User[] getNormalGroupMembers() {
		return normalGroupMembers;
	}
}
