package cbit.xml.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cbit.vcell.xml.XmlParseException;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules by which two XML trees are matched and their differences found. */
class XmlTreeDiffTest {

	private static List<String> differences(String oldXml, String newXml) throws Exception {
		return XmlTreeDiff.compareXML(oldXml, newXml).getDifferences().stream()
				.map(d -> d.getChange() + " " + d).toList();
	}

	@Test
	void identicalTreesHaveNoneWhateverTheirIndentation() throws Exception {
		assertEquals(List.of(), differences("<M Name=\"m\"><S Name=\"a\" E=\"1\"/><T>x</T></M>",
				"<M Name=\"m\">\n  <S E=\"1\" Name=\"a\"/>\n  <T> x </T>\n</M>"));
	}

	@Test
	void attributesAndTextAreAddedRemovedOrChangedAndWholeElementsCountOnce() throws Exception {
		assertEquals(List.of("CHANGED E: 1 \u2192 2", "ADDED F: 3", "REMOVED G: 4", "CHANGED text: x \u2192 y",
				"ADDED S \"b\"", "REMOVED S \"a\""),
				differences("<M E=\"1\" G=\"4\"><T>x</T><S Name=\"a\"><P E=\"1\"/></S><S Name=\"c\"/></M>",
						"<M E=\"2\" F=\"3\"><T>y</T><S Name=\"b\"><P E=\"1\"/></S><S Name=\"c\"/></M>"));
	}

	@Test
	void siblingsAreMatchedByNameThenByOrderAndALoneOneWhateverItsName() throws Exception {
		// Reordered named siblings are the same
		assertEquals(List.of(), differences("<M><S Name=\"a\"/><S Name=\"b\"/></M>",
				"<M><S Name=\"b\"/><S Name=\"a\"/></M>"));
		// The only element of its tag on both sides is renamed, not replaced
		assertEquals(List.of("CHANGED Name: old \u2192 new"),
				differences("<M><App Name=\"old\"/></M>", "<M><App Name=\"new\"/></M>"));
		// Unnamed siblings pair up in order; the extra one is added
		assertEquals(List.of("CHANGED Species: a \u2192 c", "ADDED R"),
				differences("<M><R Species=\"a\"/><R Species=\"b\"/></M>",
						"<M><R Species=\"c\"/><R Species=\"b\"/><R Species=\"d\"/></M>"));
	}

	@Test
	void unreadableXmlIsRefused() {
		assertThrows(XmlParseException.class, () -> XmlTreeDiff.compareXML("<M/>", "<M>"));
	}
}
