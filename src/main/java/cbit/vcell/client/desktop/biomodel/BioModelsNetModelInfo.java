package cbit.vcell.client.desktop.biomodel;

/**
 * An entry of the BioModels Database: its id, name, whether the client can import it, and its web page.
 */
public record BioModelsNetModelInfo(String id, String name, boolean supported, String link) {
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSupported() {
		return supported;
	}

	public String getLink() {
		return link;
	}

	@Override
	public String toString() {
		return name + " (" + id + ")";
	}
}
