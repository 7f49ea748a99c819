/*
 * Checks that ModelSearch, when sorting by name, keeps a model whose name is null instead of
 * dropping it or failing on it.
 */
package cbit.vcell.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;
import org.junit.jupiter.api.Test;

/** The Welcome window's lists sort what a search keeps. */
class ModelSearchTest {

	@Test
	void sortingByNameKeepsAModelWithNoName() {
		List<VCDocumentInfo> models = List.of(model(null), model("b"), model("A"));
		// All fields, both document types, any save time, and every approach and access kind, so
		// only the order is being tested.
		SearchOptions byName = new SearchOptions(EnumSet.allOf(SearchOptions.Field.class),
				EnumSet.of(VCDocument.VCDocumentType.BIOMODEL_DOC, VCDocument.VCDocumentType.MATHMODEL_DOC), "",
				SearchOptions.Saved.ANY_TIME, EnumSet.allOf(SearchOptions.Approach.class),
				EnumSet.allOf(SearchOptions.Access.class), SearchOptions.Order.NAME);
		// With an empty query every model is kept; the order comes out A, then b, then the unnamed
		// model last.
		assertEquals(List.of(models.get(2), models.get(1), models.get(0)), ModelSearch.search(models, "", byName, new Date()));
	}

	private static VCDocumentInfo model(String name) {
		// A BioModelInfo whose version carries only the name and the Current flag.
		return new BioModelInfo(new Version(null, name, null, null, null, null, VersionFlag.Current, null), null, null, null);
	}
}
