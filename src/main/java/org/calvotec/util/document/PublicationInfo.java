/*
 * Holds one paper's details, set once by the constructor without checks; every getter returns its
 * field as stored.
 */
package org.calvotec.util.document;

import java.util.Date;

/**
 * A paper that a saved model was published with.
 */
public class PublicationInfo {
	/**
	 * KeyValue compares by numeric value, so a key read as "5" equals one read as "5.00".
	 */
	private final KeyValue publicationKey;
	private final String title;
	private final String[] authors;
	private final String citation;
	private final String pubmedid;
	private final String doi;
	private final String url;
	private final Date pubDate;

	public PublicationInfo(KeyValue publicationKey, String title, String[] authors, String citation, String pubmedid,
			String doi, String url, Date pubDate) {
		this.publicationKey = publicationKey;
		this.title = title;
		this.authors = authors;
		this.citation = citation;
		this.pubmedid = pubmedid;
		this.doi = doi;
		this.url = url;
		this.pubDate = pubDate;
	}

	public KeyValue getPublicationKey() {
		return publicationKey;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The array itself is handed out, so changing an entry changes this record for every holder.
	 */
	public String[] getAuthors() {
		return authors;
	}

	public String getCitation() {
		return citation;
	}

	public String getPubmedid() {
		return pubmedid;
	}

	public String getDoi() {
		return doi;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The Date is mutable and shared the same way.
	 */
	public Date getPubDate() {
		return pubDate;
	}
}
