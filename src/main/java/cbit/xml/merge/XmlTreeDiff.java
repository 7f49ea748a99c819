package cbit.xml.merge;

/**
 * The differences between two documents' XML trees.
 */
public class XmlTreeDiff {
}
