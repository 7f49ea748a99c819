/*
 * Keeps one saved version's details fixed from construction, with no checks, and returns each as
 * stored; a VCDocumentInfo takes its equality and hash from the version key alone, and its text
 * from the name.
 */
package org.calvotec.util.document;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The database record of one saved version of a document. Versions of one model share a branch id.
 */
public class Version {
	private final KeyValue versionKey;
	private final String name;
	private final User owner;
	/**
	 * May be a GroupAccessSome, which also lists the users it is shared with.
	 */
	private final GroupAccess groupAccess;
	private final BigDecimal branchID;
	private final Date date;
	private final VersionFlag flag;
	private final String annot;

	public Version(KeyValue versionKey, String name, User owner, GroupAccess groupAccess, BigDecimal branchID,
			Date date, VersionFlag flag, String annot) {
		this.versionKey = versionKey;
		this.name = name;
		this.owner = owner;
		this.groupAccess = groupAccess;
		this.branchID = branchID;
		this.date = date;
		this.flag = flag;
		this.annot = annot;
	}

	public KeyValue getVersionKey() {
		return versionKey;
	}

	public String getName() {
		return name;
	}

	public User getOwner() {
		return owner;
	}

	public GroupAccess getGroupAccess() {
		return groupAccess;
	}

	public BigDecimal getBranchID() {
		return branchID;
	}

	public Date getDate() {
		return date;
	}

	public VersionFlag getFlag() {
		return flag;
	}

	public String getAnnot() {
		return annot;
	}
}
