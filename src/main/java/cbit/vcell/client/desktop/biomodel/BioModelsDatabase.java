package cbit.vcell.client.desktop.biomodel;

import java.io.IOException;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The BioModels Database web service, as the client uses it: the list of its models, and one model's SBML text.
 * The implementation is the first installed {@link ServiceLoader} service.
 */
public interface BioModelsDatabase {

	static BioModelsDatabase load() {
		return ServiceLoader.load(BioModelsDatabase.class).findFirst()
				.orElseThrow(() -> new IllegalStateException("No BioModels Database service is installed"));
	}

	List<BioModelsNetModelInfo> listModels() throws IOException;

	String getSBML(String id) throws IOException;
}
