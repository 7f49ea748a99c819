/*
 * Builds a scrollable, read-only details column for whatever is selected in the model explorer
 * tree. show() empties the content panel and picks a builder by the item's type; each builder adds
 * a header and titled sections of label and value rows. Copying rests on client properties set on
 * the components: collect walks the component tree in the order components were added, and
 * copyLines turns either the text areas' own selections or, after Select All, every marked field
 * into lines. When a model loader is set, a BioModel also gets a reaction diagram section. That
 * section waits briefly, loads the model through the loader, and then replaces its loading wheel.
 * The opener, importer and selector callbacks do nothing until they are set.
 */
package cbit.vcell.desktop;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.desktop.biomodel.BioModelsNetModelInfo;
import cbit.vcell.client.desktop.biomodel.DiagramPreview;
import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.client.laf.VCellFonts;
import cbit.vcell.geometry.GeometryInfo;
import cbit.vcell.graph.ReactionCartoon;
import cbit.vcell.graph.ReactionCartoonFull;
import cbit.vcell.graph.ReactionCartoonMolecule;
import cbit.vcell.graph.structures.AllStructureSuite;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

import org.calvotec.util.document.BioModelChildSummary;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.MathModelChildSummary;
import org.calvotec.util.document.MathModelInfo;
import org.calvotec.util.document.PublicationInfo;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.Version;
import org.calvotec.util.gui.DialogUtils;
import org.calvotec.util.gui.GuiUtils;
import org.calvotec.util.gui.LoadingWheel;
import org.calvotec.util.gui.ShortcutsWizard;
import org.calvotec.util.gui.VCellIcons;

/**
 * The read-only details of the item selected in the model explorer, with text that can be
 * selected and copied.
 */
public class ModelExplorerDetailsPanel extends JPanel {
	/**
	 * Loaded once, when the class loads, and shared by every panel: the publication header and the
	 * model-database header use these.
	 */
	private static final Icon PUBLICATION_ICON = VCellIcons.makeIcon("/icons/publishedPublication.png");
	private static final Icon BMDB_ICON = VCellIcons.makeIcon("/icons/biomodel.png");

	/** Marks a text area as selectable, for copying, but never editable. */
	private static final String SELECTABLE = "ModelExplorerDetails.selectableText";
	/** Marks a field as copyable. */
	private static final String COPYABLE = "ModelExplorerDetails.copyable";
	/** The exact text to copy, for fields that aren't text areas. */
	private static final String COPY_TEXT = "ModelExplorerDetails.copyText";
	/** A field naming what the value beside it is, so that it can be copied with it. */
	private static final String ROW_LABEL = "ModelExplorerDetails.rowLabel";
	/** A section's heading. */
	private static final String SECTION_HEADING = "ModelExplorerDetails.sectionHeading";
	/** A label's own text, put back when a selection is cleared. */
	private static final String UNSELECTED_TEXT = "ModelExplorerDetails.unselectedText";

	/**
	 * Holds the sections stacked top to bottom. Every show() rebuilds it, and it sits inside a
	 * Stack so that it keeps the viewport's width and stays at the top.
	 */
	private final JPanel content = new JPanel();
	private final JScrollPane scroll = new JScrollPane(new Stack(content));
	/**
	 * The lambdas built by the details read these fields when they are clicked, not when they are
	 * built, so a setter called later also applies to buttons and links already shown.
	 */
	private Consumer<VCDocumentInfo> opener = document -> {};
	private Consumer<BioModelsNetModelInfo> importer = model -> {};
	private Consumer<VCDocumentInfo> selector = document -> {};
	/**
	 * Remembered so that updateUI can rebuild the same item's details under a new look and feel.
	 */
	private Object shown = null;
	private DefaultMutableTreeNode shownNode = null;
	/**
	 * True from Select All until clearSelections or the next show(). While it is true, copyLines
	 * copies every marked field instead of only the text areas' selections.
	 */
	private boolean allSelected = false;

	public ModelExplorerDetailsPanel() {
		super(new BorderLayout());
		setName("ModelExplorerDetails");
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setOpaque(false);
		content.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);
		// Makes this panel's own traversal policy govern its children, rather than the policy of
		// an enclosing container.
		setFocusTraversalPolicyProvider(true);
		// Focus traversal passes over the selectable text areas
		setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
			@Override
			protected boolean accept(Component component) {
				// Rejects any component marked SELECTABLE, so Tab moves only among the buttons and
				// links while the text areas stay reachable by mouse.
				return super.accept(component) && !(component instanceof JComponent text
						&& Boolean.TRUE.equals(text.getClientProperty(SELECTABLE)));
			}
		});
		// Both actions are created with the focused-window condition, so the panel's Select All
		// and Copy respond while focus is anywhere in its window, for example in the tree.
		ShortcutsWizard shortcuts = new ShortcutsWizard(this);
		shortcuts.configureSelectAll(shortcuts.createAction("Select All", WHEN_IN_FOCUSED_WINDOW,
				event -> selectAllText()));
		shortcuts.configureCopy(shortcuts.createAction("Copy", WHEN_IN_FOCUSED_WINDOW,
				event -> copySelected()));
		// The panel itself never takes focus; only its text areas and buttons do.
		setFocusable(false);
		// Puts the prompt in place, so the panel never starts out empty.
		show(null, null);
	}

	/** Makes a text area selectable, but not editable. */
	private void selectable(JTextArea text) {
		// Focusable so that the caret and mouse selection work, even though the traversal policy
		// passes these areas by.
		text.setFocusable(true);
		text.putClientProperty(SELECTABLE, Boolean.TRUE);
		// The panel copies it, so that a selection made here is one that can be copied
		text.putClientProperty(COPYABLE, Boolean.TRUE);
		// A null set makes the area inherit its container's traversal keys, so Tab and Shift-Tab
		// move focus on instead of being kept by the text area.
		text.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		text.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		// Select All and Copy are left to the panel's shortcuts rather than the text area's own
		for (ShortcutsWizard.Shortcut shortcut : new ShortcutsWizard.Shortcut[]{
				ShortcutsWizard.Shortcut.SELECT_ALL, ShortcutsWizard.Shortcut.COPY}) {
			// Both the press and the release are bound to "none". With no matching action, the
			// keystroke goes on to the panel's focused-window bindings, so the selection is copied
			// by the panel's rules.
			KeyStroke pressed = ShortcutsWizard.keyStrokeFor(shortcut);
			text.getInputMap(WHEN_FOCUSED).put(pressed, "none");
			text.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(pressed.getKeyCode(),
					pressed.getModifiers(), true), "none");
		}
		text.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		text.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				// The popup trigger is checked on both press and release because platforms differ
				// on which of the two events carries it.
				if (showMenu(event)) {
					return;
				}
				// A plain left press resets every other area and any highlighted label but leaves
				// this one, so a new drag starts a selection here alone.
				if (SwingUtilities.isLeftMouseButton(event)) {
					clearSelections(text);
				}
			}

			@Override
			public void mouseReleased(MouseEvent event) {
				showMenu(event);
			}

			private boolean showMenu(MouseEvent event) {
				if (!event.isPopupTrigger()) {
					return false;
				}
				copyMenu(text).show(text, event.getX(), event.getY());
				return true;
			}
		});
		// Selections are cleared when focus leaves the panel, but not when it moves to another
		// of its texts.
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				// A temporary loss, such as one caused by opening the copy popup, keeps the
				// selection, so the menu's Copy still finds it.
				if (event.isTemporary()) {
					return;
				}
				// Focus moving to another component inside this panel keeps all selections; only
				// focus leaving the panel, or going nowhere, clears them.
				if (null != event.getOppositeComponent()
						&& SwingUtilities.isDescendingFrom(event.getOppositeComponent(), ModelExplorerDetailsPanel.this)) {
					return;
				}
				clearSelections(null);
			}
		});
	}

	/** Marks a field as copyable, copying the given text. */
	private static void copyable(JComponent component, String text) {
		// Labels cannot be mouse-selected, so the stored text is what copyLines uses for them: a
		// link's plain text rather than its underlined HTML.
		component.putClientProperty(COPYABLE, Boolean.TRUE);
		component.putClientProperty(COPY_TEXT, text);
	}

	/**
	 * A new menu is built for each popup, and its items share the panel's Copy and Select All
	 * behaviour.
	 */
	private JPopupMenu copyMenu(JTextArea text) {
		JPopupMenu menu = new JPopupMenu();
		menu.setName("ModelExplorerDetailsCopyMenu");
		JMenuItem copy = new JMenuItem("Copy");
		copy.setName("CopyMenuItem");
		copy.setAccelerator(ShortcutsWizard.keyStrokeFor(ShortcutsWizard.Shortcut.COPY));
		copy.addActionListener(event -> {
			// With nothing selected, Copy takes this text area's text whole
			if (copyLines().isEmpty()) {
				clearSelections(text);
				text.selectAll();
			}
			copySelected();
		});
		JMenuItem selectAll = new JMenuItem("Select All");
		selectAll.setName("SelectAllMenuItem");
		selectAll.setAccelerator(ShortcutsWizard.keyStrokeFor(ShortcutsWizard.Shortcut.SELECT_ALL));
		selectAll.addActionListener(event -> selectAllText());
		menu.add(copy);
		menu.add(selectAll);
		return menu;
	}

	/**
	 * Selects all of the panel's text, to copy it. Text areas select their own text; labels
	 * are highlighted in the selection colour for as long as the selection lasts.
	 */
	public void selectAllText() {
		allSelected = true;
		// highlightables returns the marked fields together with the row labels and section
		// headings, so the labels beside values are highlighted too.
		for (JComponent component : highlightables()) {
			if (component instanceof JTextArea text) {
				text.selectAll();
				// Shown even though the text area doesn't have keyboard focus
				text.getCaret().setSelectionVisible(true);
			} else if (component instanceof JLabel label
					&& null == label.getClientProperty(UNSELECTED_TEXT)) {
				label.putClientProperty(UNSELECTED_TEXT, label.getText());
				label.setText(highlighted(label.getText()));
			}
		}
	}

	/** Copies the selected text to the clipboard, as one line per field copied. */
	public void copySelected() {
		// When there is nothing to copy, the method returns early and the clipboard keeps what it
		// held.
		List<String> lines = copyLines();
		if (lines.isEmpty()) {
			return;
		}
		StringSelection selection = new StringSelection(String.join(System.lineSeparator(), lines));
		// The selection is passed as both contents and owner.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	/** The lines that Copy would place on the clipboard: the selection, or everything after Select All. */
	List<String> copyLines() {
		List<String> lines = new ArrayList<>();
		// Without Select All only text areas count, because a selection can exist only in them.
		// Each non-blank selection becomes one entry, and it may contain line breaks of its own.
		if (!allSelected) {
			for (JComponent component : copyables()) {
				if (component instanceof JTextArea area
						&& null != area.getSelectedText() && !area.getSelectedText().isBlank()) {
					lines.add(area.getSelectedText());
				}
			}
			return lines;
		}
		String rowLabel = null;
		for (JComponent component : highlightables()) {
			// Text areas give their current text; every other field gives the COPY_TEXT set by
			// copyable, section or addRow. The header's icon label has no mark, so it is never
			// reached here.
			String text = component instanceof JTextArea area ? area.getText()
					: (String) component.getClientProperty(COPY_TEXT);
			if (null == text || text.isBlank()) {
				continue;
			}
			text = text.strip();
			if (Boolean.TRUE.equals(component.getClientProperty(SECTION_HEADING))) {
				if (!lines.isEmpty()) {
					lines.add("");
				}
				lines.add(text);
			} else if (Boolean.TRUE.equals(component.getClientProperty(ROW_LABEL))) {
				// A row label is held until the next field, which it then prefixes. It is dropped
				// after one use, so a note that has no label is copied bare.
				rowLabel = text;
			} else {
				lines.add(null == rowLabel ? text : rowLabel + ": " + text);
				rowLabel = null;
			}
		}
		return lines;
	}

	/** Clears all selections and highlighting, except in {@code keep}. */
	private void clearSelections(JTextArea keep) {
		// Clearing ends Select All mode too, so a later copy goes back to using only the areas'
		// own selections.
		allSelected = false;
		for (JComponent component : highlightables()) {
			if (component == keep) {
				continue;
			}
			if (component instanceof JTextArea text) {
				// An empty range at the start removes the selection without changing the text.
				text.select(0, 0);
			} else if (component instanceof JLabel label
					&& null != label.getClientProperty(UNSELECTED_TEXT)) {
				// The label's pre-highlight text is put back, and the saved copy is removed so
				// that it can be highlighted again later.
				label.setText((String) label.getClientProperty(UNSELECTED_TEXT));
				label.putClientProperty(UNSELECTED_TEXT, null);
			}
		}
	}

	/** The given text, as HTML highlighted in the colour of an inactive selection. */
	private static String highlighted(String text) {
		// Three UIManager keys are tried in turn, because look and feels name the inactive
		// selection colour differently.
		Color color = UIManager.getColor("TextArea.selectionInactiveBackground");
		if (null == color) {
			color = UIManager.getColor("TextComponent.selectionBackgroundInactive");
		}
		if (null == color) {
			color = UIManager.getColor("TextArea.selectionBackground");
		}
		// The colour becomes a hex string, for example red 51, green 102, blue 153 giving
		// "#336699".
		String background = String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
		// Text that is already HTML loses its opening tag (6 characters) and any closing tag (7
		// characters), so that "<html><u>x</u></html>" yields "<u>x</u>". Plain text has &, < and
		// > escaped, so it shows literally inside the span.
		String inner = text.startsWith("<html>")
				? text.substring(6, text.length() - (text.endsWith("</html>") ? 7 : 0))
				: text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<html><span style='background-color:" + background + "'>" + inner + "</span></html>";
	}

	/** All of the panel's copyable fields, in display order. */
	private List<JComponent> copyables() {
		// The fields marked COPYABLE only, without row labels or headings; copyLines uses this
		// list when Select All is off.
		List<JComponent> found = new ArrayList<>();
		collectCopyables(content, found);
		return found;
	}

	/** The copyable fields, with the row labels and section headings. */
	private List<JComponent> highlightables() {
		List<JComponent> found = new ArrayList<>();
		collect(content, found, true);
		return found;
	}

	private static void collectCopyables(Container container, List<JComponent> found) {
		collect(container, found, false);
	}

	/**
	 * The search is depth-first and visits children in the order they were added, which is top to
	 * bottom here and puts a row's label before its value. It descends into every container,
	 * including matched ones.
	 */
	private static void collect(Container container, List<JComponent> found, boolean withLabels) {
		for (Component child : container.getComponents()) {
			if (child instanceof JComponent component
					&& (Boolean.TRUE.equals(component.getClientProperty(COPYABLE))
					|| withLabels && (Boolean.TRUE.equals(component.getClientProperty(ROW_LABEL))
					|| Boolean.TRUE.equals(component.getClientProperty(SECTION_HEADING))))) {
				found.add(component);
			}
			if (child instanceof Container inner) {
				collect(inner, found, withLabels);
			}
		}
	}

	/** Loads a BioModel, passing on the model or why it couldn't be loaded. */
	public interface ModelLoader {
		/**
		 * The panel expects a call to one of the two consumers. A call that arrives after another
		 * item has been shown is dropped by the checks in showReactionDiagram and
		 * showDiagramProblem.
		 */
		void load(BioModelInfo model, Consumer<BioModel> onModel, Consumer<String> onProblem);
	}

	/**
	 * While this is null, no diagram is drawn, and a BioModel's Open button stays in the header.
	 */
	private ModelLoader modelLoader = null;

	/** Allows the document's reaction diagram to be drawn in the panel itself. */
	public void setModelLoader(ModelLoader loader) {
		// Takes effect the next time show() builds a BioModel's details.
		modelLoader = loader;
	}

	public void setOpener(Consumer<VCDocumentInfo> opener) {
		this.opener = opener;
	}

	public void setImporter(Consumer<BioModelsNetModelInfo> importer) {
		this.importer = importer;
	}

	/** Called when a model listed in the details is clicked, so that it may be shown in the tree. */
	public void setSelector(Consumer<VCDocumentInfo> selector) {
		this.selector = selector;
	}

	@Override
	public void updateUI() {
		// JPanel's constructor calls updateUI before this class's field initializers run, while
		// content is still null, hence the check. Later calls rebuild the details so that new
		// fonts and the highlight colour take effect.
		super.updateUI();
		if (null != content) {
			show(shown, shownNode);
		}
	}

	/** Shows the details for the given item; null shows a prompt instead. */
	public void show(Object object, DefaultMutableTreeNode node) {
		shown = object;
		shownNode = node;
		allSelected = false;
		// Pending diagram timers are stopped before the old sections are removed, so a load never
		// starts for a section that is no longer shown.
		stopDiagramLoading();
		content.removeAll();
		if (object instanceof ModelExplorerTree.Model model) {
			// A tree Model is shown as its latest version, with its version list supplying the
			// count and the Open button's tooltip; a bare document has no list.
			showDocument(model.latest(), model.versions());
		} else if (object instanceof VCDocumentInfo document) {
			showDocument(document, null);
		} else if (object instanceof ModelExplorerTree.Publication publication) {
			showPublication(publication, node);
		} else if (object instanceof ModelExplorerTree.Folder folder) {
			showFolder(folder);
		} else if (object instanceof ModelExplorerTree.Owner owner) {
			showOwner(owner);
		} else if (object instanceof BioModelsNetModelInfo model) {
			showBioModelsDatabase(model);
		} else {
			showNothing();
		}
		content.revalidate();
		content.repaint();
		// Deferred until after the new contents are laid out, so the column starts at the top
		// rather than keeping the previous item's scroll position.
		SwingUtilities.invokeLater(() -> scroll.getViewport().setViewPosition(new Point(0, 0)));
	}

	private void showNothing() {
		JLabel prompt = new JLabel("<html><div style='text-align:center'>Select a model to see its details.<br>Double-click one to open it.</div></html>",
				SwingConstants.CENTER);
		prompt.setName("ModelExplorerDetailsPrompt");
		prompt.setForeground(VCellColors.getDimForeground());
		// BoxLayout lines children up by alignmentX, and every section uses left alignment, so
		// this one does too.
		prompt.setAlignmentX(Component.LEFT_ALIGNMENT);
		prompt.setBorder(BorderFactory.createEmptyBorder(40, 0, 0, 0));
		// The BorderLayout wrapper lets the centred prompt span the whole column's width.
		JPanel centered = new JPanel(new BorderLayout());
		centered.setOpaque(false);
		centered.add(prompt, BorderLayout.CENTER);
		content.add(centered);
	}

	// A document: its header, its details, what it holds, and its publications.

	private void showDocument(VCDocumentInfo document, List<VCDocumentInfo> versions) {
		Version version = document.getVersion();
		VCDocument.VCDocumentType type = ModelListRenderer.getDocumentType(document);
		String typeName = ModelListRenderer.typeName(type);
		JButton open = new JButton("Open " + typeName);
		open.setName("ModelExplorerOpen");
		open.setToolTipText("Opens this " + typeName + (null != versions && versions.size() > 1
				? " (its latest version)" : "") + " in a window of its own");
		open.addActionListener(event -> opener.accept(document));
		// For example "BioModel, saved " followed by describeDate's text; without a date the
		// subtitle is only the type name.
		String subtitle = typeName + (null != version.getDate()
				? ", saved " + ModelListRenderer.describeDate(version.getDate()) : "");
		// With a loader, a BioModel's reaction diagram is drawn here, and the Open button
		// moves from the header to beside the diagram.
		boolean diagram = document instanceof BioModelInfo && null != modelLoader;
		content.add(header(ModelListRenderer.iconFor(type), version.getName(), subtitle,
				diagram ? null : open));
		if (diagram) {
			content.add(reactionDiagram((BioModelInfo) document, open));
		}

		Rows documentRows = section("Document");
		// A missing owner gives an empty string rather than null, so the row shows nothing instead
		// of a dimmed "None".
		documentRows.add("Owner", null == version.getOwner() ? "" : version.getOwner().getName());
		if (null != version.getDate()) {
			documentRows.add("Saved", DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
					.format(version.getDate()));
		}
		documentRows.add("Permissions", ModelListRenderer.permissionsOf(document));
		if (null != version.getVersionKey()) {
			documentRows.add("VCell ID", version.getVersionKey().toString());
		}
		if (null != versions && versions.size() > 1) {
			documentRows.add("Versions", Integer.toString(versions.size()));
		}
		if (null != document.getSoftwareVersion()) {
			documentRows.add("Saved with", "VCell " + document.getSoftwareVersion().getSoftwareVersionString());
		}
		String annotation = version.getAnnot();
		// A blank annotation is passed as null, so the row shows a dimmed "None".
		documentRows.addText("Description", null != annotation && !annotation.isBlank()
				? annotation.strip() : null);

		// The section is titled by the type name. A document that is none of the three kinds below
		// keeps the heading with no rows.
		Rows model = section(typeName);
		if (document instanceof BioModelInfo bioModel) {
			describe(bioModel, model);
		} else if (document instanceof MathModelInfo mathModel) {
			describe(mathModel, model);
		} else if (document instanceof GeometryInfo geometry) {
			describe(geometry, model);
		}

		Rows publications = section("Publications");
		PublicationInfo[] infos = document.getPublicationInfos();
		if (null == infos || infos.length == 0) {
			publications.addNote("Not published with a paper");
		} else {
			for (PublicationInfo publication : infos) {
				// Each publication gets its own bold heading within the one Publications section.
				describe(publication, publications, true);
			}
		}
	}

	private void describe(BioModelInfo info, Rows rows) {
		BioModelChildSummary summary = info.getBioModelChildSummary();
		// A missing summary and a missing list of names both mean the applications are unknown,
		// and only a note is shown.
		String[] applications = null == summary ? null : summary.getSimulationContextNames();
		if (null == applications) {
			rows.addNote("Its applications aren't known until it's opened");
			return;
		}
		if (applications.length == 0) {
			rows.addNote("No applications: a physiology only");
			return;
		}
		rows.add("Applications", String.valueOf(applications.length));
		// Geometry names count as known when at least one of them is non-blank. Example:
		// applications A and B, types Deterministic and Stochastic, geometry names g and blank,
		// dimensions 0 and 3, simulations s1 for A only. Row A reads "Deterministic, non-spatial /
		// Geometry: g (compartmental) / 1 simulation: s1", and row B reads "Stochastic, spatial /
		// Geometry: 3D / No simulations".
		boolean geometriesKnown = !blank(summary.getGeometryNames());
		int[] dimensions = summary.getGeometryDimensions();
		// Simulation names are known if any application lists some
		boolean simulationsKnown = false;
		for (String application : applications) {
			String[] names = summary.getSimulationNames(application);
			simulationsKnown |= null != names && names.length > 0;
		}
		// The simulation keys count the simulations even when their names aren't listed
		String[] simulationKeys = null == summary.getSimKeys() ? new String[0] : summary.getSimKeys();
		for (int i = 0; i < applications.length; i++) {
			BioModelChildSummary.MathType type = null == summary.getAppTypes()
					|| i >= summary.getAppTypes().length ? null : summary.getAppTypes()[i];
			// -1 marks an unknown dimension: the type then has no spatial wording, and
			// Deterministic and Stochastic get no icon.
			int dimension = geometriesKnown && null != dimensions
					&& i < dimensions.length ? dimensions[i] : -1;
			List<String> about = new ArrayList<>();
			if (null != type) {
				about.add(type.name() + (dimension < 0 ? "" : (dimension > 0 ? ", spatial" : ", non-spatial")));
			}
			if (geometriesKnown) {
				about.add(geometry(summary.getGeometryNames()[i], dimension));
			}
			// Names are listed when some application has them, or when there are no keys either,
			// so "No simulations" is only shown when there are none to count.
			if (simulationsKnown || 0 == simulationKeys.length) {
				about.add(simulations(summary.getSimulationNames(applications[i])));
			}
			rows.addText(applications[i], about.isEmpty() ? null : String.join("\n", about),
					applicationIcon(type, dimension));
		}
		// When there are keys but no names, a single total stands in for the per-application
		// lists, and a note says what opening the model would add.
		if (!simulationsKnown && simulationKeys.length > 0) {
			rows.add("Simulations", String.valueOf(simulationKeys.length));
			rows.addNote(geometriesKnown
					? "Open this model to see its simulations' names and applications"
					: "Open this model to see its geometries, and its simulations' names and applications");
		} else if (!geometriesKnown) {
			rows.addNote("Open this model to see its geometries");
		}
	}

	/** The icon for an application's kind of mathematics and, where it matters and is known, its dimension. */
	static Icon applicationIcon(BioModelChildSummary.MathType type, int dimension) {
		// Deterministic and Stochastic icons differ by spatial and non-spatial, so they need a
		// known dimension; RuleBased and SpringSaLaD each have one icon whatever the dimension.
		// Example: Stochastic with dimension 2 gives the stochastic spatial icon, and with -1
		// gives null.
		if (null == type) {
			return null;
		}
		boolean spatial = dimension > 0;
		return switch (type) {
			case Deterministic -> dimension < 0 ? null
					: spatial ? VCellIcons.appDetSpatialIcon : VCellIcons.appDetNonspIcon;
			case Stochastic -> dimension < 0 ? null
					: spatial ? VCellIcons.appStoSpatialIcon : VCellIcons.appStoNonspIcon;
			case RuleBased -> VCellIcons.appRbmNonspIcon;
			case SpringSaLaD -> VCellIcons.appSpringSaLaDSpatialIcon;
			default -> null;
		};
	}

	private void describe(MathModelInfo info, Rows rows) {
		MathModelChildSummary summary = info.getMathModelChildSummary();
		// Without a summary only a note is shown; the Kind row also needs the model type to be
		// present.
		if (null == summary) {
			rows.addNote("Its details aren't known until it's opened");
			return;
		}
		if (null != summary.getModelType()) {
			rows.add("Kind", summary.getModelType().name());
		}
		// The single name is wrapped in an array so that blank() covers both null and blank text.
		boolean known = !blank(new String[]{summary.getGeometryName()});
		if (!known) {
			rows.addNote("Its geometry and simulations aren't in the database's list; open it to see them");
			return;
		}
		rows.add("Geometry", geometry(summary.getGeometryName(), summary.getGeometryDimension()));
		rows.addText("Simulations", simulations(summary.getSimulationNames()));
	}

	private void describe(GeometryInfo info, Rows rows) {
		// Dimension 0 reads "Compartmental", and any other value reads as, for example, "3D".
		rows.add("Dimension", 0 == info.getDimension() ? "Compartmental" : info.getDimension() + "D");
		if (null != info.getExtent()) {
			// The extent's three sizes are joined with multiplication signs and followed by the
			// micrometre unit.
			rows.add("Size", info.getExtent().getX() + " \u00d7 " + info.getExtent().getY()
					+ " \u00d7 " + info.getExtent().getZ() + " \u00b5m");
		}
		if (null != info.getOrigin()) {
			rows.add("Origin", "(" + info.getOrigin().getX() + ", " + info.getOrigin().getY()
					+ ", " + info.getOrigin().getZ() + ")");
		}
		rows.add("Defined by", null == info.getImageRef() ? "Analytic shapes" : "An image");
	}

	private void describe(PublicationInfo publication, Rows rows, boolean titled) {
		// showPublication passes false, because its header already shows the title.
		if (titled) {
			rows.addHeading(null != publication.getTitle() && !publication.getTitle().isBlank()
					? publication.getTitle().strip() : "Untitled publication");
		}
		String[] authors = publication.getAuthors();
		if (null != authors && authors.length > 0) {
			rows.addText("Authors", String.join(", ", authors));
		}
		if (null != publication.getCitation() && !publication.getCitation().isBlank()) {
			rows.addText("Citation", publication.getCitation().strip());
		}
		if (null != publication.getPubDate()) {
			rows.add("Published", DateFormat.getDateInstance(DateFormat.LONG).format(publication.getPubDate()));
		}
		if (present(publication.getDoi())) {
			String doi = publication.getDoi().strip();
			// A DOI that already starts with "http" is linked as it is; otherwise it is appended
			// to the public DOI resolver's address. The visible text is always the bare DOI.
			rows.addLink("DOI", doi, doi.startsWith("http") ? doi : "https://doi.org/" + doi);
		}
		if (present(publication.getPubmedid())) {
			String id = publication.getPubmedid().strip();
			rows.addLink("PubMed", id, "https://pubmed.ncbi.nlm.nih.gov/" + id);
		}
		if (present(publication.getUrl())) {
			rows.addLink("Web page", publication.getUrl().strip(), publication.getUrl().strip());
		}
	}

	// A publication, and the models saved with it.

	private void showPublication(ModelExplorerTree.Publication publication, DefaultMutableTreeNode node) {
		PublicationInfo info = publication.info();
		content.add(header(PUBLICATION_ICON, null != info.getTitle() && !info.getTitle().isBlank()
				? info.getTitle().strip() : "Untitled publication", "Publication", null));
		describe(info, section("Publication"), false);

		Rows models = section("Models (" + publication.count() + ")");
		// Without a tree node no model rows are listed, though the heading still shows
		// publication.count().
		for (VCDocumentInfo model : null == node ? List.<VCDocumentInfo>of() : ModelExplorerTree.modelsUnder(node)) {
			models.addModel(model);
		}
	}

	// A folder: its name, a count or note, and what is in it.

	private void showFolder(ModelExplorerTree.Folder folder) {
		content.add(header(ModelExplorerTreeRenderer.folderIcon(folder.getSection()),
				folder.getSection().title, null != folder.getNote()
						? folder.getNote() : count(folder.getCount(), folder.getSection()), null));
		Rows about = section("About");
		about.addText(null, aboutFolder(folder.getSection()));
	}

	// An owner: their name, and how many models of theirs are listed here.

	private void showOwner(ModelExplorerTree.Owner owner) {
		content.add(header(VCellIcons.makeIcon("/icons/aUser.png"), owner.name(),
				NumberFormat.getIntegerInstance().format(owner.count())
						+ (owner.count() == 1 ? " model listed" : " models listed"), null));
	}

	// A model from the BioModels Database, with a button to import it.

	private void showBioModelsDatabase(BioModelsNetModelInfo info) {
		JButton importButton = new JButton("Import");
		importButton.setName("ModelExplorerImport");
		importButton.setToolTipText(info.isSupported()
				? "Downloads this model's SBML and opens it as a new BioModel"
				: "VCell can't import this model");
		// An unsupported model keeps the Import button, disabled, with a tooltip saying why.
		importButton.setEnabled(info.isSupported());
		importButton.addActionListener(event -> importer.accept(info));
		content.add(header(BMDB_ICON, info.getName(), "BioModels Database (EBI)", importButton));
		Rows document = section("Document");
		document.add("BioModels ID", info.getId());
		if (present(info.getLink())) {
			document.addLink("Web page", info.getLink(), info.getLink());
		}
		document.add("In VCell", info.isSupported()
				? "Can be imported, as a new BioModel from its SBML"
				: "Not supported: VCell can't import it");
	}

	// Text describing what a model holds, and what a folder lists.

	private static String geometry(String name, int dimension) {
		// Examples: ("g", 2) gives "Geometry: g (2D)", (null, 0) gives "Geometry: compartmental",
		// and (null, -1) gives "No geometry".
		String shape = dimension < 0 ? "" : (dimension == 0 ? "compartmental" : dimension + "D");
		if (null != name && !name.isBlank()) {
			return "Geometry: " + name + (shape.isEmpty() ? "" : " (" + shape + ")");
		}
		return shape.isEmpty() ? "No geometry" : "Geometry: " + shape;
	}

	private static String simulations(String[] names) {
		if (null == names || names.length == 0) {
			return "No simulations";
		}
		// For example ["a", "b"] gives "2 simulations: a, b".
		return names.length + (names.length == 1 ? " simulation: " : " simulations: ")
				+ String.join(", ", names);
	}

	private static String count(int count, ModelExplorerTree.Section section) {
		// Every section constant whose name contains "GEOMETR" counts geometries, so (1,
		// MY_GEOMETRIES) gives "1 geometry listed" and (3, PUBLIC) gives "3 models listed".
		boolean geometries = section.name().contains("GEOMETR");
		String noun = geometries ? (count == 1 ? "geometry" : "geometries") : (count == 1 ? "model" : "models");
		return NumberFormat.getIntegerInstance().format(count) + " " + noun + " listed";
	}

	private static String aboutFolder(ModelExplorerTree.Section section) {
		// A switch expression over the enum with no default has to cover every constant, so a new
		// Section constant will not compile until it has a case here.
		return switch (section) {
			case MY_MODELS -> "The BioModels and MathModels you saved, each with its versions.";
			case SHARED -> "Models others have shared with you, by owner.";
			case PUBLIC -> "Models anyone can see: published, curated, and the rest (uncurated).";
			case PUBLISHED -> "Models published with a paper, by publication, newest first.";
			case CURATED -> "Models curated by the VCell team, by publication, newest first; "
					+ "and the Model Bricks, reusable model parts.";
			case MODEL_BRICKS -> "Model Bricks: small curated models, made to be reused as parts of others.";
			case UNCURATED -> "Public models that aren't published or curated, by owner.";
			case TUTORIALS -> "The models VCell's tutorials use.";
			case GEOMETRIES -> "Geometries saved to the VCell database: your own, those shared "
					+ "with you, and public ones.";
			case MY_GEOMETRIES -> "The geometries you saved.";
			case SHARED_GEOMETRIES -> "Geometries others have shared with you, by owner.";
			case PUBLIC_GEOMETRIES -> "Geometries anyone can see, by owner.";
			case BIOMODELS_DATABASE -> "EBI's BioModels Database. Its models are SBML: importing "
					+ "one makes a new BioModel. The search looks at their names and IDs only.";
		};
	}

	/**
	 * True for a null array, an empty one, or one whose names are all null or blank.
	 */
	private static boolean blank(String[] names) {
		if (null == names) {
			return true;
		}
		for (String name : names) {
			if (present(name)) {
				return false;
			}
		}
		return true;
	}

	private static boolean present(String text) {
		return null != text && !text.isBlank();
	}

	// A BioModel's reaction diagram, loaded through the model loader. Models with rules are
	// drawn with molecules.

	private static final int DIAGRAM_HEIGHT = 300;
	/**
	 * The diagram section starts at this height while loading and is set to DIAGRAM_HEIGHT once a
	 * diagram arrives.
	 */
	private static final int LOADING_HEIGHT = 100;
	/**
	 * The model whose diagram is wanted, compared by identity when the loader calls back. A result
	 * for any other instance is dropped.
	 */
	private BioModelInfo diagramFor = null;
	private Timer diagramPause = null;
	private Timer wheelTurning = null;

	private JComponent reactionDiagram(BioModelInfo info, JButton open) {
		JPanel section = new JPanel(new BorderLayout());
		section.setName("ModelExplorerReactionDiagram");
		section.setOpaque(false);
		section.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		section.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The section is kept short while loading, so the rows below it stay close until there is
		// a diagram to show.
		setSectionHeight(section, LOADING_HEIGHT);
		LoadingWheel wheel = new LoadingWheel(40);
		JLabel loading = new JLabel("Loading the model's reaction diagram", wheel, SwingConstants.CENTER);
		loading.setName("ModelExplorerReactionDiagramLoading");
		loading.setHorizontalTextPosition(SwingConstants.CENTER);
		loading.setVerticalTextPosition(SwingConstants.BOTTOM);
		loading.setForeground(VCellColors.getDimForeground());
		JPanel titleRow = new JPanel(new BorderLayout());
		titleRow.setOpaque(false);
		titleRow.add(GuiUtils.createBoldJLabel("Reaction Diagram"), BorderLayout.WEST);
		titleRow.add(open, BorderLayout.EAST);
		section.add(titleRow, BorderLayout.NORTH);
		section.add(loading, BorderLayout.CENTER);
		// The animation timer is kept so that stopDiagramLoading can stop it when the item changes
		// or the load ends.
		wheelTurning = wheel.animate(loading);
		wheelTurning.start();
		diagramFor = info;
		// Waits a moment before loading, so that a model only passed over isn't loaded
		diagramPause = new Timer(350, event -> modelLoader.load(info,
				model -> showReactionDiagram(section, info, model),
				why -> showDiagramProblem(section, info, why)));
		// A single 350 ms delay: if show() runs again first, stopDiagramLoading stops this timer
		// and the loader is never called.
		diagramPause.setRepeats(false);
		diagramPause.start();
		return section;
	}

	private void showReactionDiagram(JPanel section, BioModelInfo info, BioModel bioModel) {
		// Drops a result for a model that is no longer the one wanted, or for a section that a
		// later show() has already removed.
		if (info != diagramFor || !SwingUtilities.isDescendingFrom(section, this)) {
			return;
		}
		stopDiagramLoading();
		// A model with any reaction rules is drawn with molecules; otherwise it gets the full
		// reaction cartoon.
		boolean rules = !bioModel.getModel().getRbmModelContainer().getReactionRuleList().isEmpty();
		ReactionCartoon reactions = rules ? new ReactionCartoonMolecule() : new ReactionCartoonFull();
		reactions.setStructureSuite(new AllStructureSuite(bioModel::getModel));
		reactions.setModel(bioModel.getModel());
		// Clicking through the preview opens the model through opener; the "No structures" text
		// and the check for a model with no structures are passed in alongside.
		DiagramPreview preview = new DiagramPreview("ModelExplorerReactionDiagramPreview",
				"Reaction Diagram", reactions, () -> opener.accept(info),
				"No structures", () -> bioModel.getModel().getStructures().length == 0);
		preview.setOpaque(false);
		preview.setTitleShown(false);
		// Taken before the section grows, because re-laying out the column can move the viewport.
		Point scrolledTo = scroll.getViewport().getViewPosition();
		Component loading = ((BorderLayout) section.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		if (null != loading) {
			section.remove(loading);
		}
		section.add(preview, BorderLayout.CENTER);
		setSectionHeight(section, DIAGRAM_HEIGHT);
		section.revalidate();
		section.repaint();
		preview.refresh(null);
		// Restores the scroll position that re-laying out the column would lose
		SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(
				() -> scroll.getViewport().setViewPosition(scrolledTo)));
	}

	private void showDiagramProblem(JPanel section, BioModelInfo info, String why) {
		// The same check as showReactionDiagram, for a load that failed.
		if (info != diagramFor || !SwingUtilities.isDescendingFrom(section, this)) {
			return;
		}
		stopDiagramLoading();
		BorderLayout layout = (BorderLayout) section.getLayout();
		Component loading = layout.getLayoutComponent(BorderLayout.CENTER);
		if (null != loading) {
			section.remove(loading);
		}
		JLabel problem = new JLabel("Couldn't load its reaction diagram"
				+ (null != why && !why.isBlank() ? ": " + why : ""), SwingConstants.CENTER);
		problem.setForeground(VCellColors.getDimForeground());
		section.add(problem, BorderLayout.CENTER);
		section.revalidate();
		section.repaint();
	}

	/** Fixes a section's height, while letting it take the column's width. */
	private static void setSectionHeight(JPanel section, int height) {
		// BoxLayout honours the maximum: the height is fixed, and the unbounded maximum width with
		// a nominal preferred width lets the section stretch across the column.
		section.setPreferredSize(new Dimension(100, height));
		section.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
	}

	private void stopDiagramLoading() {
		// diagramFor is left as it is. A section removed by show() still fails the
		// isDescendingFrom check in the callbacks.
		if (null != diagramPause) {
			diagramPause.stop();
		}
		if (null != wheelTurning) {
			wheelTurning.stop();
		}
		diagramPause = null;
		wheelTurning = null;
	}

	/** A shortcut's keys as text, for a tooltip. */
	private static String shortcutText(ShortcutsWizard.Shortcut shortcut) {
		KeyStroke stroke = ShortcutsWizard.keyStrokeFor(shortcut);
		// For example, modifiers text "Ctrl" and key A give "Ctrl+A". A text already ending in "+"
		// or one character long gets no added plus.
		String modifiers = InputEvent.getModifiersExText(stroke.getModifiers());
		return modifiers + (modifiers.endsWith("+") || modifiers.length() == 1 ? "" : "+")
				+ KeyEvent.getKeyText(stroke.getKeyCode());
	}

	/** An item's icon, its title, a subtitle, and its buttons. */
	private JComponent header(Icon icon, String title, String subtitle, JButton action) {
		// A text area, so that a name too long for the column wraps rather than running off
		JTextArea name = new JTextArea(title);
		name.setName("ModelExplorerDetailsTitle");
		name.setEditable(false);
		name.setLineWrap(true);
		name.setWrapStyleWord(true);
		name.setOpaque(false);
		name.setBorder(BorderFactory.createEmptyBorder());
		// Starts from the label font so that the area looks like a label; the font category is
		// applied after this.
		name.setFont(UIManager.getFont("Label.font"));
		// Makes the title selectable and copyable. The subtitle is copied through its COPY_TEXT,
		// and the icon is never copied.
		selectable(name);
		VCellFonts.setCategory(name, VCellFonts.Category.TITLE);
		// Anchored to the top, and moved down a little, so that the icon sits beside the
		// name's first line
		JLabel iconLabel = new JLabel(icon);
		iconLabel.setVerticalAlignment(SwingConstants.TOP);
		iconLabel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		JLabel kind = new JLabel(subtitle);
		// The subtitle's copy text is kept as plain text.
		copyable(kind, subtitle);
		kind.setForeground(VCellColors.getDimForeground());
		JPanel text = new JPanel(new BorderLayout(0, 2));
		text.setOpaque(false);
		text.add(name, BorderLayout.NORTH);
		text.add(kind, BorderLayout.SOUTH);
		JPanel named = new JPanel(new BorderLayout(8, 0));
		named.setOpaque(false);
		named.add(iconLabel, BorderLayout.WEST);
		named.add(text, BorderLayout.CENTER);
		// The buttons on the right: Select All, and the item's action if it has one
		JPanel header = new JPanel(new BorderLayout(12, 0));
		header.setOpaque(false);
		header.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		header.add(named, BorderLayout.CENTER);
		JButton selectAll = new JButton("Select All");
		selectAll.setName("ModelExplorerSelectAll");
		selectAll.setToolTipText("Selects all of these details, to copy them"
				+ " (" + shortcutText(ShortcutsWizard.Shortcut.SELECT_ALL) + ")");
		selectAll.addActionListener(event -> selectAllText());
		JPanel holder = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
		holder.setOpaque(false);
		holder.add(selectAll);
		if (null != action) {
			holder.add(action);
		}
		header.add(holder, BorderLayout.EAST);
		header.setAlignmentX(Component.LEFT_ALIGNMENT);
		return header;
	}

	/** A heading with a line beside it, and the name and value rows that follow it. */
	private Rows section(String title) {
		JLabel heading = new JLabel(title);
		// The heading mark makes copyLines put an empty line before it; its copy text is the plain
		// title.
		heading.putClientProperty(SECTION_HEADING, Boolean.TRUE);
		heading.putClientProperty(COPY_TEXT, title);
		VCellFonts.setCategory(heading, VCellFonts.Category.HEADING);
		heading.setForeground(VCellColors.getTitleForeground());
		JPanel titleRow = new JPanel(new BorderLayout(8, 0));
		titleRow.setOpaque(false);
		titleRow.setBorder(BorderFactory.createEmptyBorder(12, 0, 4, 0));
		titleRow.add(heading, BorderLayout.WEST);
		JSeparator line = new JSeparator();
		// The separator sits in a GridBagLayout with full horizontal weight, so that it stretches
		// across the width and is centred vertically beside the heading.
		JPanel lineHolder = new JPanel(new GridBagLayout());
		lineHolder.setOpaque(false);
		GridBagConstraints lineAt = new GridBagConstraints();
		lineAt.weightx = 1;
		lineAt.fill = GridBagConstraints.HORIZONTAL;
		lineHolder.add(line, lineAt);
		titleRow.add(lineHolder, BorderLayout.CENTER);
		titleRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		content.add(titleRow);

		// The rows are added straight after their heading, so the order of section() calls is the
		// order on screen, and callers fill the rows after they are returned.
		Rows rows = new Rows();
		rows.setAlignmentX(Component.LEFT_ALIGNMENT);
		content.add(rows);
		return rows;
	}

	/** A two-column list of name and value rows. */
	private final class Rows extends JPanel {
		/**
		 * The next free grid row; each addRow uses it and then moves it on by one.
		 */
		private int row = 0;

		Rows() {
			super(new GridBagLayout());
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		}

		/**
		 * The same as addText: every value becomes a selectable text area.
		 */
		void add(String label, String value) {
			addText(label, value);
		}

		/** A value that may wrap onto as many lines as it needs. */
		void addText(String label, String value) {
			addText(label, value, null);
		}

		/** As addText, with an icon beside the label. */
		void addText(String label, String value, Icon icon) {
			// A null value shows as "None", so that every labelled row has something to copy.
			JTextArea text = new JTextArea(null == value ? "None" : value);
			text.setEditable(false);
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			text.setOpaque(false);
			text.setBorder(BorderFactory.createEmptyBorder());
			text.setFont(UIManager.getFont("Label.font"));
			selectable(text);
			// A missing value shows as a dimmed "None"
			if (null == value) {
				text.setForeground(VCellColors.getDimForeground());
			}
			addRow(label, text, icon);
		}

		/** A dimmed line on its own, for something that isn't known or isn't there. */
		void addNote(String note) {
			JLabel label = new JLabel(note);
			copyable(label, note);
			label.setForeground(VCellColors.getDimForeground());
			addRow(null, label);
		}

		/** A bold line on its own, heading the rows that follow it. */
		void addHeading(String heading) {
			JTextArea text = new JTextArea(heading);
			text.setEditable(false);
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			text.setOpaque(false);
			// The top gap is added only when rows come before it, which separates one
			// publication's heading from the rows above.
			text.setBorder(BorderFactory.createEmptyBorder(row > 0 ? 8 : 0, 0, 2, 0));
			text.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD));
			selectable(text);
			addRow(null, text);
		}

		void addLink(String label, String text, String url) {
			// The underlined HTML has & and < escaped so the text is not read as markup; copying
			// uses the raw text.
			JLabel link = new JLabel("<html><u>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</u></html>");
			link.setForeground(VCellColors.getValueForeground());
			link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			link.setToolTipText(url);
			copyable(link, text);
			link.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					// A click hands the address and a message naming it to
					// DialogUtils.browserLauncher.
					DialogUtils.browserLauncher(link, url, "Please visit " + url);
				}
			});
			addRow(label, link);
		}

		/** A model's name, as a link that selects it in the tree or opens it. */
		void addModel(VCDocumentInfo model) {
			VCDocument.VCDocumentType type = ModelListRenderer.getDocumentType(model);
			JLabel link = new JLabel(
					"<html><u>" + model.getVersion().getName().replace("&", "&amp;").replace("<", "&lt;")
							+ "</u></html>", ModelListRenderer.iconFor(type), SwingConstants.LEADING);
			link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			link.setToolTipText("Shows it in the tree; double-click to open it");
			copyable(link, model.getVersion().getName());
			link.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					// A double-click opens it; any other click selects it in the tree
					if (event.getClickCount() == 2) {
						opener.accept(model);
					} else {
						selector.accept(model);
					}
				}
			});
			addRow(null, link);
		}

		private void addRow(String label, JComponent value) {
			addRow(label, value, null);
		}

		private void addRow(String label, JComponent value, Icon icon) {
			// The value fills the remaining width through its horizontal weight and is anchored to
			// the row's first line, so a wrapped value grows downward beside its label.
			GridBagConstraints valueAt = new GridBagConstraints();
			valueAt.gridy = row;
			valueAt.weightx = 1;
			valueAt.fill = GridBagConstraints.HORIZONTAL;
			valueAt.anchor = GridBagConstraints.FIRST_LINE_START;
			valueAt.insets = new Insets(1, 0, 3, 0);
			if (null != label) {
				JLabel name = new JLabel(label, icon, SwingConstants.LEADING);
				name.putClientProperty(ROW_LABEL, Boolean.TRUE);
				name.putClientProperty(COPY_TEXT, label);
				name.setForeground(VCellColors.getDimForeground());
				GridBagConstraints labelAt = new GridBagConstraints();
				labelAt.gridy = row;
				labelAt.gridx = 0;
				labelAt.anchor = GridBagConstraints.FIRST_LINE_START;
				// A 14-pixel right inset keeps the labels clear of their values.
				labelAt.insets = new Insets(1, 0, 3, 14);
				add(name, labelAt);
				valueAt.gridx = 1;
			} else {
				// A row with no label spans both columns, so notes, headings and model links take
				// the full width.
				valueAt.gridx = 0;
				valueAt.gridwidth = 2;
			}
			add(value, valueAt);
			row++;
		}
	}

	/** The details laid one above the other at the top, as wide as the viewport. */
	private static final class Stack extends JPanel implements Scrollable {
		Stack(JComponent sections) {
			super(new BorderLayout());
			add(sections, BorderLayout.NORTH);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
			// One page is the visible height less one unit, so a line stays in view; a 400-pixel
			// view moves by 384.
			return visible.height - 16;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Tracking the viewport's width makes text areas wrap at the column's edge instead of
			// widening the view.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Fills the viewport when the details are shorter than it; otherwise they scroll
			return getParent() instanceof JViewport viewport
					&& viewport.getHeight() > getPreferredSize().height;
		}
	}
}
