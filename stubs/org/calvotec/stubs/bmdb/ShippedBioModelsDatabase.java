package org.calvotec.stubs.bmdb;

import cbit.vcell.client.desktop.biomodel.BioModelsDatabase;
import cbit.vcell.client.desktop.biomodel.BioModelsNetModelInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the BioModels Database web service, which cannot be reached here. It lists the small SBML models
 * shipped beside this class (models/index.txt: id, whether the client can import it, name; one line each) and gives
 * the SBML text of one. Each entry's link is its shipped SBML file.
 */
public class ShippedBioModelsDatabase implements BioModelsDatabase {

	@Override
	public List<BioModelsNetModelInfo> listModels() throws IOException {
		List<BioModelsNetModelInfo> models = new ArrayList<>();
		for (String line : read("models/index.txt").split("\n")) {
			String[] fields = line.split("\t", 3);
			if (3 == fields.length) {
				URL link = getClass().getResource("models/" + fields[0] + ".xml");
				models.add(new BioModelsNetModelInfo(fields[0], fields[2].strip(), Boolean.parseBoolean(fields[1]),
						null == link ? null : link.toString()));
			}
		}
		return models;
	}

	@Override
	public String getSBML(String id) throws IOException {
		return read("models/" + id + ".xml");
	}

	private String read(String name) throws IOException {
		try (InputStream in = getClass().getResourceAsStream(name)) {
			if (null == in) {
				throw new IOException("The BioModels Database has no " + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
