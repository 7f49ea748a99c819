package cbit.xml.merge.gui;

/**
 * Shows the differences between two documents as a tree.
 */
public class TMLPanel {
}
