package org.calvotec.util.document;

/**
 * What every kind of document keeps alike: its name, its annotation and the version it was saved as.
 */
public abstract class AbstractVCDocument implements VCDocument {
	private Version version = null;
	private String name;
	private String description = "";

	protected AbstractVCDocument(String name) {
		this.name = name;
	}

	@Override
	public Version getVersion() {
		return version;
	}

	@Override
	public void setVersion(Version version) {
		this.version = version;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description;
	}
}
