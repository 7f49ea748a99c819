package org.calvotec.util.document;

import java.math.BigDecimal;

/**
 * Who may read a document: everyone, only its owner, or a group of named users.
 */
public class GroupAccess {
	public static final BigDecimal GROUPACCESS_ALL = new BigDecimal(0);
	public static final BigDecimal GROUPACCESS_NONE = new BigDecimal(1);

	private final BigDecimal groupid;

	public GroupAccess(BigDecimal groupid) {
		this.groupid = groupid;
	}

	public BigDecimal getGroupid() {
		return groupid;
	}
}
