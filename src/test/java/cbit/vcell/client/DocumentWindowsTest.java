/*
 * Drives the document windows end to end, the way a user would. Each test points the database and
 * configuration at its own temporary folder, signs up a user, shows the Welcome window, and then
 * opens, creates, imports, exports or saves documents through the Welcome window manager and the
 * request manager. Those jobs finish later and show their windows and dialogs on their own, so the
 * helpers search Window.getWindows and the component trees by predicate and poll with waitFor. A
 * step that may open a modal dialog is posted with invokeLater so the test thread stays free.
 * Swing state is set and read inside invokeAndWait.
 */
package cbit.vcell.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.desktop.DocumentWindow;
import cbit.vcell.client.desktop.WelcomeWindow;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderClass;
import cbit.vcell.client.desktop.biomodel.DocumentEditorTreeModel.DocumentEditorTreeFolderNode;
import cbit.vcell.client.desktop.biomodel.SelectionManager;
import cbit.vcell.client.laf.VCellFonts;
import cbit.vcell.client.laf.VCellLookAndFeel;
import cbit.vcell.client.server.ClientServerInfo;
import cbit.vcell.client.task.OfferFileSaveOnSaveFailure;
import cbit.vcell.clientdb.ClientDocumentManager;
import cbit.vcell.geometry.Geometry;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.mathmodel.MathModel;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.xml.XmlHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.calvotec.documentation.HelpContext;
import org.calvotec.util.Extent;
import org.calvotec.util.Origin;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.gui.exporter.FileFilters;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the document windows, run through the request manager and the Welcome window as the client joins them. */
class DocumentWindowsTest {
	/**
	 * A fresh folder for each test. It holds the database, the configuration file, and every file
	 * a test writes or imports.
	 */
	@TempDir
	Path folder;
	ClientRequestManager requestManager;
	WelcomeWindowManager welcome;
	WelcomeWindow welcomeWindow;

	@BeforeEach
	void signedUp() throws Exception {
		// Set before the request manager is built, so the database and configuration files live in
		// this test's folder. closeAll clears both properties again.
		System.setProperty("vcell.database.folder", folder.resolve("db").toString());
		System.setProperty("vcell.configuration.file", folder.resolve("cfg").toString());
		requestManager = new ClientRequestManager();
		// Signs up a user so that saving and listing documents work against that user's catalogue.
		requestManager.getClientServerManager().signUp(ClientServerInfo.createLoginInfo("alice", "pw"));
		// The Welcome window is built and shown on the event thread. invokeAndWait makes sure both
		// fields are assigned before any test body runs.
		SwingUtilities.invokeAndWait(() -> {
			welcome = new WelcomeWindowManager(requestManager);
			welcomeWindow = new WelcomeWindow(welcome);
			welcomeWindow.pack();
			welcomeWindow.setVisible(true);
		});
	}

	@AfterEach
	void closeAll() throws Exception {
		// Disposes every window, including a hidden Welcome window and any dialog still open.
		// Otherwise a window left showing could match a later test's window or dialog search.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		System.clearProperty("vcell.database.folder");
		System.clearProperty("vcell.configuration.file");
	}

	/**
	 * One saved document of each kind is opened from the Welcome window. Each must get a window
	 * whose manager fits its kind.
	 */
	@Test
	void opensEachKindInItsOwnWindowListedByName() throws Exception {
		ClientDocumentManager documents = documents();
		welcome.openModel(info(documents.getBioModelInfos(), "Calcium release tutorial"));
		welcome.openModel(info(documents.getMathModelInfos(), "Diffusion tutorial"));
		welcome.openModel(info(documents.getGeometryInfos(), "Flat cell"));
		assertTrue(window("Calcium release tutorial").getTopLevelWindowManager() instanceof BioModelWindowManager);
		assertTrue(window("Diffusion tutorial").getTopLevelWindowManager() instanceof MathModelWindowManager);
		DocumentWindow geometry = window("Flat cell");
		assertTrue(geometry.getTopLevelWindowManager() instanceof GeometryWindowManager);
		// Opening a model hides the Welcome window unless setKeptOpen(true) was called, as
		// newBioModelAndNonSpatialMathModel does.
		assertFalse(welcomeWindow.isVisible(), "the Welcome window is not kept open");
		// help opens at the page of the folder shown
		DocumentWindow math = window("Diffusion tutorial");
		List<String> pages = new ArrayList<>();
		// The active views are set on the event thread, and the help pages are read back there
		// too. They are collected into a list because the lambda cannot return them.
		SwingUtilities.invokeAndWait(() -> {
			((DocumentWindowManager) math.getTopLevelWindowManager()).getSelectionManager().setActiveView(
					new SelectionManager.ActiveView(null, DocumentEditorTreeFolderClass.MATH_SIMULATIONS_NODE, null));
			((DocumentWindowManager) geometry.getTopLevelWindowManager()).getSelectionManager().setActiveView(
					new SelectionManager.ActiveView(null, DocumentEditorTreeFolderClass.GEOMETRY_NODE, null));
			pages.add(HelpContext.pageFor(math));
			pages.add(HelpContext.pageFor(geometry));
		});
		// The math model's simulations folder maps to "simulations" and the geometry folder to
		// "GeometryOverview".
		assertEquals(List.of("simulations", "GeometryOverview"), pages);

		JMenu windowMenu = find(geometry.getJMenuBar(), JMenu.class, m -> "WindowMenu".equals(m.getName()));
		List<String> listed = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// Calls the menu's first listener the way selecting the menu would, so that the Window
			// menu's items are present to read. A null event is passed.
			windowMenu.getMenuListeners()[0].menuSelected(null);
			for (int i = 0; i < windowMenu.getItemCount(); i++) {
				// getItem returns null for a separator, and that null is kept in the list. This
				// keeps each list index equal to the item index used to click "Welcome" below.
				listed.add(null == windowMenu.getItem(i) ? null : windowMenu.getItem(i).getText());
			}
		});
		assertTrue(listed.containsAll(List.of("Welcome", "Calcium release tutorial", "Diffusion tutorial", "Flat cell")),
				listed.toString());
		// the hidden Welcome window comes back from the menu
		SwingUtilities.invokeAndWait(() -> windowMenu.getItem(listed.indexOf("Welcome")).doClick());
		assertTrue(welcomeWindow.isVisible());
	}

	@Test
	void opensNoLargerThanTheScreenAtTheLargestFont() throws Exception {
		// The font size is static and shared, so it is saved here and restored in the finally
		// block for the tests that follow.
		float size = VCellFonts.getSize();
		try {
			// as the client starts, at its largest font
			VCellLookAndFeel.setPlatformProperties();
			SwingUtilities.invokeAndWait(() -> VCellFonts.setSize(VCellFonts.MAX_SIZE));
			welcome.openModel(info(documents().getBioModelInfos(), "Calcium release tutorial"));
			DocumentWindow window = window("Calcium release tutorial");
			// getMaximumWindowBounds is the screen minus task bars and similar insets. The window
			// must fit inside it in both width and height.
			Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			assertTrue(window.getWidth() <= screen.width && window.getHeight() <= screen.height, window.getSize() + "");
		} finally {
			SwingUtilities.invokeAndWait(() -> VCellFonts.setSize(size));
		}
	}

	@Test
	void newBioModelAndNonSpatialMathModel() throws Exception {
		// Keeps the Welcome window shown after each new model, which the last assertion checks.
		// Each new window is found by the kind of document it holds.
		WelcomeWindowManager.setKeptOpen(true);
		welcome.newModel(WelcomeWindowManager.NewModel.BIOMODEL);
		BioModel bioModel = (BioModel) document(window(d -> d instanceof BioModel));
		// A new, unsaved BioModel has no version yet.
		assertEquals(null, bioModel.getVersion());
		welcome.newModel(WelcomeWindowManager.NewModel.MATHMODEL_NONSPATIAL);
		// A nonspatial math model's geometry has dimension 0.
		assertEquals(0, ((MathModel) document(window(d -> d instanceof MathModel))).getGeometry().getDimension());
		assertTrue(welcomeWindow.isVisible(), "kept open");
	}

	@Test
	void spatialMathModelUsesThePickedGeometry() throws Exception {
		// Opens the model picker. pick then chooses the saved geometry "Flat cell" (also opened in
		// the first test), and the new math model takes its name and its 2 dimensions.
		welcome.newModel(WelcomeWindowManager.NewModel.MATHMODEL_SPATIAL_EXISTING);
		pick("Flat cell");
		Geometry geometry = ((MathModel) document(window(d -> d instanceof MathModel))).getGeometry();
		assertEquals("Flat cell", geometry.getName());
		assertEquals(2, geometry.getDimension());
	}

	@Test
	void mathModelFromBioModelUsesThePickedApplication() throws Exception {
		// A BioModel with two nonspatial applications, each on its own geometry. It is saved so
		// that the picker lists it.
		Model model = new Model(ModelUnitSystem.createDefaultVCModelUnitSystem());
		BioModel twoApps = new BioModel("two apps", model);
		twoApps.addSimulationContext(new SimulationContext("first", SimulationContext.Application.NETWORK_DETERMINISTIC,
				new Geometry("one", 0, new Extent(1, 1, 1), new Origin(0, 0, 0))));
		twoApps.addSimulationContext(new SimulationContext("second", SimulationContext.Application.NETWORK_STOCHASTIC,
				new Geometry("other", 0, new Extent(1, 1, 1), new Origin(0, 0, 0))));
		documents().save(twoApps);

		welcome.newModel(WelcomeWindowManager.NewModel.MATHMODEL_FROM_BIOMODEL);
		pick("two apps");
		// The question is the first showing dialog with a combo box anywhere inside. Index 1
		// selects the second application.
		JDialog question = dialog(d -> null != find(d, JComboBox.class, c -> true));
		SwingUtilities.invokeAndWait(() -> find(question, JComboBox.class, c -> true).setSelectedIndex(1));
		click(question, "OK");
		MathModel mathModel = (MathModel) document(window(d -> d instanceof MathModel));
		// The new math model is named after the BioModel and the chosen application, joined by a
		// space ("two apps" + " " + "second"). It takes that application's geometry, "other".
		assertEquals("two apps second", mathModel.getName());
		assertEquals("other", mathModel.getGeometry().getName());
	}

	@Test
	void spatialMathModelOnANewGeometryOfTheGivenDimensionAndSize() throws Exception {
		welcome.newModel(WelcomeWindowManager.NewModel.MATHMODEL_SPATIAL_NEW);
		// The dialog is found by its named dimension combo box. The test then picks 3 and sets the
		// spinner for size X to 4.0.
		JDialog ask = dialog(d -> null != find(d, JComboBox.class, c -> "GeometryDimension".equals(c.getName())));
		SwingUtilities.invokeAndWait(() -> {
			find(ask, JComboBox.class, c -> "GeometryDimension".equals(c.getName())).setSelectedItem(3);
			find(ask, JSpinner.class, s -> "GeometrySizeX".equals(s.getName())).setValue(4.0);
		});
		click(ask, "OK");
		Geometry geometry = ((MathModel) document(window(d -> d instanceof MathModel))).getGeometry();
		assertEquals(3, geometry.getDimension());
		assertEquals(4.0, geometry.getExtent().getX());
	}

	@Test
	void importsSbmlIntoANewBioModel() throws Exception {
		welcome.importModel();
		// A relative path, resolved against the working directory, to an SBML file in the
		// project's stubs folder. Importing it should give a BioModel named "Reversible
		// isomerisation" with 2 species.
		choose(new File("stubs/org/calvotec/stubs/bmdb/models/STANDIN0002.xml"));
		BioModel imported = (BioModel) document(window("Reversible isomerisation"));
		assertEquals(2, imported.getModel().getSpeciesContexts().length);
	}

	@Test
	void importsTheMasterModelOfACombineArchiveElseItsFirst() throws Exception {
		// Writes two archives. Both manifests mark a SED-ML entry as master. In "Second", b.xml
		// also carries master="true", and the window expected is b.xml's model "Second". In
		// "First", no SBML entry is master, and the window expected is a.xml's "First", the first
		// one listed.
		for (String master : new String[] { "Second", "First" }) {
			Path archive = folder.resolve(master + ".omex");
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
				zip.putNextEntry(new ZipEntry("manifest.xml"));
				zip.write(("<omexManifest><content location=\"./run.sedml\" format=\"sed-ml\" master=\"true\"/>"
						+ "<content location=\"./a.xml\" format=\"sbml\"/><content location=\"./b.xml\" format=\"sbml\""
						+ ("Second".equals(master) ? " master=\"true\"" : "") + "/></omexManifest>").getBytes());
				// Each entry is "file name:model name", split at the colon. For example,
				// "a.xml:First" writes a.xml holding a model named First.
				for (String entry : new String[] { "a.xml:First", "b.xml:Second" }) {
					zip.putNextEntry(new ZipEntry(entry.split(":")[0]));
					zip.write(sbml(entry.split(":")[1]).getBytes());
				}
			}
			welcome.importModel();
			choose(archive.toFile());
			// Waits until a document window showing the model of that name appears. Otherwise it
			// fails after about 10 seconds.
			window(master);
		}
	}

	@Test
	void importsTheModelASedmlFileNames() throws Exception {
		// The SED-ML file names the model by a relative source, "model.vcml", which sits in the
		// same folder. The import should open that model, "Named by SED-ML".
		Files.writeString(folder.resolve("model.vcml"), XmlHelper.toXML(
				new BioModel("Named by SED-ML", new Model(ModelUnitSystem.createDefaultVCModelUnitSystem()))));
		Files.writeString(folder.resolve("run.sedml"), "<sedML><listOfModels><model id=\"m\" "
				+ "language=\"urn:sedml:language:vcml\" source=\"model.vcml\"/></listOfModels></sedML>");
		welcome.importModel();
		choose(folder.resolve("run.sedml").toFile());
		window("Named by SED-ML");
	}

	@Test
	void importsBioNetGenIntoANewBioModelAndRefusesWhatItCannotRead() throws Exception {
		// A small BioNetGen model that covers a "#" comment, an optional "=" in a parameter, a
		// seed amount given as an expression, a labelled and an unlabelled rule, a rule split over
		// two lines by a backslash, and an action after "end model".
		Files.writeString(folder.resolve("toy.bngl"), """
				begin model
				begin parameters
				  kon 2 # per second
				  koff = kon/4
				end parameters
				begin molecule types
				  A(b,s~u~p)
				  B(a)
				end molecule types
				begin seed species
				  A(b,s~u) 100
				  B(a) koff*3
				end seed species
				begin observables
				  Molecules Atot A()
				end observables
				begin reaction rules
				  bind: A(b) + B(a) <-> A(b!1).B(a!1) kon, koff
				  A(s~u) -> A(s~p) \
				      kon
				end reaction rules
				end model
				generate_network({overwrite=>1})
				""");
		welcome.importModel();
		choose(folder.resolve("toy.bngl").toFile());
		Model model = ((BioModel) document(window("toy"))).getModel();
		assertEquals("cell", model.getStructures()[0].getName());
		// The comment after kon is dropped, and "koff = kon/4" becomes the expression kon/4.
		assertEquals(List.of("kon 2", "koff kon/4"), Arrays.stream(model.getModelParameters())
				.map(p -> p.getName() + " " + p.getExpression().infix()).toList());
		// Seed species names are the pattern with punctuation turned to underscores: A(b,s~u)
		// becomes A_b_s_u. Both species are placed in the single structure "cell".
		assertEquals(List.of("A_b_s_u 100 cell", "B_a koff*3 cell"), Arrays.stream(model.getSpeciesContexts())
				.map(c -> c.getName() + " " + c.getExpression().infix() + " " + c.getStructure().getName()).toList());
		Model.RbmModelContainer rbm = model.getRbmModelContainer();
		assertEquals(List.of("A", "B"), rbm.getMolecularTypeList());
		assertEquals(List.of("Atot"), rbm.getObservableList());
		// The unlabelled second rule is named "r2", after its place in the list.
		assertEquals(List.of("bind", "r2"), rbm.getReactionRuleList());

		// A parameter with no value. The import must show an "Error" dialog whose message names
		// the parameter and its block.
		Files.writeString(folder.resolve("bad.bngl"), "begin parameters\n  kon\nend parameters\n");
		welcome.importModel();
		choose(folder.resolve("bad.bngl").toFile());
		JDialog error = dialog(d -> "Error".equals(d.getTitle()));
		String message = find(error, JOptionPane.class, p -> true).getMessage().toString();
		assertTrue(message.contains("\"kon\" in the parameters block"), message);
	}

	@Test
	void exportWritesAVcmlFileThatImportsBackToTheSameModel() throws Exception {
		welcome.openModel(info(documents().getBioModelInfos(), "Calcium release tutorial"));
		DocumentWindow opened = window("Calcium release tutorial");
		String original = XmlHelper.toXML(document(opened));
		// Exports with the VCML filter. The name chosen below has no extension, and ".vcml" is
		// expected to be added.
		requestManager.exportDocument(opened.getTopLevelWindowManager(), FileFilters.FILE_FILTER_VCML);
		choose(folder.resolve("calcium").toFile());
		File written = folder.resolve("calcium.vcml").toFile();
		// The export runs after the chooser closes, so the test waits until the file has content.
		waitFor(() -> written.length() > 0);

		// Disposing the original window means the name lookup below can only find the re-imported
		// document.
		SwingUtilities.invokeAndWait(() -> opened.dispose());
		welcome.importModel();
		choose(written);
		// The re-imported document must serialise to exactly the same XML as the document that was
		// exported.
		assertEquals(original, XmlHelper.toXML(document(window("Calcium release tutorial"))));
	}

	@Test
	void savesNewModelsVersionsAndUnderNewNames() throws Exception {
		welcome.newModel(WelcomeWindowManager.NewModel.BIOMODEL);
		DocumentWindow window = window(d -> d instanceof BioModel);
		DocumentWindowManager manager = (DocumentWindowManager) window.getTopLevelWindowManager();
		VCDocument bioModel = manager.getVCDocument();

		requestManager.saveDocument(manager, false);
		// An empty name keeps Save disabled. The name of the existing tutorial is allowed. The
		// model is then saved as "mine".
		name(new String[] { "", "Calcium release tutorial" }, new boolean[] { false, true }, "mine");
		waitFor(() -> null != bioModel.getVersion());
		assertTrue(Arrays.stream(documents().getBioModelInfos()).anyMatch(i -> "mine".equals(i.getVersion().getName())));

		// Saving again needs no name dialog. It must give a new version key on the same branch.
		Object firstKey = bioModel.getVersion().getVersionKey();
		Object branch = bioModel.getVersion().getBranchID();
		requestManager.saveDocument(manager, false);
		waitFor(() -> !firstKey.equals(bioModel.getVersion().getVersionKey()));
		assertEquals(branch, bioModel.getVersion().getBranchID(), "a new version of the same model");

		// Save As New refuses the document's current name "mine". Saving as "mine too" must start
		// a new branch. The window title and the editor's heading follow the new name.
		requestManager.saveDocumentAsNew(manager);
		name(new String[] { "mine" }, new boolean[] { false }, "mine too");
		waitFor(() -> "mine too".equals(bioModel.getVersion().getName()));
		assertNotEquals(branch, bioModel.getVersion().getBranchID(), "a new model");
		waitFor(() -> window.getTitle().contains("mine too"));
		// the editor's heading over the document's own row names it anew
		waitFor(() -> null != find(window, JLabel.class, l -> "mine too".equals(((JLabel) l).getText())));
	}

	@Test
	void aSaveTheServerRefusesOffersSaveToFile() throws Exception {
		// Connects as a guest. The guest's save is expected to be refused with an error dialog
		// that offers saving to a file instead.
		requestManager.getClientServerManager().connect(ClientServerInfo.createGuestInfo());
		welcome.newModel(WelcomeWindowManager.NewModel.BIOMODEL);
		DocumentWindowManager manager = (DocumentWindowManager) window(d -> d instanceof BioModel)
				.getTopLevelWindowManager();
		requestManager.saveDocument(manager, false);
		name(new String[0], new boolean[0], "guest model");
		click(dialog(d -> "ErrorDialog".equals(d.getName())), OfferFileSaveOnSaveFailure.BUTTON_LABEL);
		choose(folder.resolve("kept.vcml").toFile());
		waitFor(() -> Files.exists(folder.resolve("kept.vcml")));
		// read returns null while the file is still being written, so waitFor keeps retrying until
		// it parses.
		assertEquals(manager.getVCDocument().getName(), waitFor(() -> read(folder.resolve("kept.vcml"))).getName());
	}

	@Test
	void showingAnApplicationsFolderSelectsItInTheTreeAndListsItsObjects() throws Exception {
		// Application b has one simulation and a does not. This shows that the list belongs to the
		// application named in the active view.
		BioModel bioModel = new BioModel("apps", new Model(ModelUnitSystem.createDefaultVCModelUnitSystem()));
		Geometry none = new Geometry("none", 0, new Extent(1, 1, 1), new Origin(0, 0, 0));
		bioModel.addSimulationContext(new SimulationContext("a", SimulationContext.Application.NETWORK_DETERMINISTIC, none));
		SimulationContext b = new SimulationContext("b", SimulationContext.Application.NETWORK_DETERMINISTIC, none);
		b.addSimulation("run b", 1);
		bioModel.addSimulationContext(b);
		// Everything runs on the event thread. The window manager is built without showing a
		// window, and its tree and list are reached through its component.
		SwingUtilities.invokeAndWait(() -> {
			BioModelWindowManager manager = new BioModelWindowManager(requestManager, bioModel);
			manager.getSelectionManager().setActiveView(
					new SelectionManager.ActiveView(b, DocumentEditorTreeFolderClass.SIMULATIONS_NODE, null));
			JTree tree = find((Container) manager.getComponent(), JTree.class, t -> true);
			DocumentEditorTreeFolderNode shown = (DocumentEditorTreeFolderNode) ((DefaultMutableTreeNode) tree
					.getSelectionPath().getLastPathComponent()).getUserObject();
			// The selected tree node's folder and application must match the active view that was
			// set.
			assertEquals(DocumentEditorTreeFolderClass.SIMULATIONS_NODE, shown.folderClass());
			assertEquals(b, shown.application());
			JList<?> list = find((Container) manager.getComponent(), JList.class, l -> true);
			assertEquals("run b", list.getModel().getElementAt(0).toString());
		});
	}

	// ---------------- the client's windows and dialogs, found as a user would see them ----------------

	private ClientDocumentManager documents() {
		return requestManager.getClientServerManager().getDocumentManager();
	}

	/**
	 * The first record with that version name. orElseThrow fails the test when there is no such
	 * record.
	 */
	private static VCDocumentInfo info(VCDocumentInfo[] infos, String name) {
		return Arrays.stream(infos).filter(i -> name.equals(i.getVersion().getName())).findFirst().orElseThrow();
	}

	/**
	 * Any read or parse failure gives null, so that a waitFor around it tries again.
	 */
	private static VCDocument read(Path file) {
		try {
			return XmlHelper.fromXML(Files.readString(file));
		} catch (Exception e) {
			return null; // not all written yet
		}
	}

	private static VCDocument document(DocumentWindow window) {
		return ((DocumentWindowManager) window.getTopLevelWindowManager()).getVCDocument();
	}

	private static DocumentWindow window(String name) throws Exception {
		return window(d -> name.equals(d.getName()));
	}

	/**
	 * The first showing document window whose document passes the test. null makes waitFor poll
	 * again, for up to about 10 seconds.
	 */
	private static DocumentWindow window(Predicate<VCDocument> showing) throws Exception {
		return waitFor(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof DocumentWindow dw && dw.isShowing() && showing.test(document(dw)))
				.map(w -> (DocumentWindow) w).findFirst().orElse(null));
	}

	/**
	 * Like window, but for showing dialogs.
	 */
	private static JDialog dialog(Predicate<JDialog> matching) throws Exception {
		return waitFor(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof JDialog d && d.isShowing() && matching.test(d))
				.map(w -> (JDialog) w).findFirst().orElse(null));
	}

	/** Chooses the model in the picker's lists, as Enter in a list would. */
	private static void pick(String name) throws Exception {
		// The picker's lists may fill after it shows, so the test waits for a list that holds the
		// name.
		JDialog picker = dialog(d -> "ModelPickerDialog".equals(d.getName()));
		JList<?> list = waitFor(() -> find(picker, JList.class, l -> listed(l, name) >= 0));
		// Posted rather than awaited, since opening the model may show further dialogs.
		// "openModel" is looked up in the list's action map.
		SwingUtilities.invokeLater(() -> {
			list.setSelectedIndex(listed(list, name));
			list.getActionMap().get("openModel").actionPerformed(null);
		});
	}

	/**
	 * A minimal SBML document: one empty model with id "m" and the given name.
	 */
	private static String sbml(String name) {
		return "<sbml xmlns=\"http://www.sbml.org/sbml/level3/version1/core\" level=\"3\" version=\"1\">"
				+ "<model id=\"m\" name=\"" + name + "\"/></sbml>";
	}

	/**
	 * The index of the first document record with that version name. Non-record elements are
	 * skipped, and -1 is returned when there is none.
	 */
	private static int listed(JList<?> list, String name) {
		for (int i = 0; i < list.getModel().getSize(); i++) {
			if (list.getModel().getElementAt(i) instanceof VCDocumentInfo info && name.equals(info.getVersion().getName())) {
				return i;
			}
		}
		return -1;
	}

	/** Types each refused name into the name dialog (Save off or on as given), then saves under the last. */
	private static void name(String[] tried, boolean[] allowed, String chosen) throws Exception {
		JDialog dialog = dialog(d -> "DocumentNameDialog".equals(d.getName()));
		JTextField field = find(dialog, JTextField.class, f -> "DocumentNameField".equals(f.getName()));
		JButton save = find(dialog, JButton.class, b -> "SaveDocumentNameButton".equals(b.getName()));
		for (int i = 0; i < tried.length; i++) {
			String name = tried[i];
			SwingUtilities.invokeAndWait(() -> field.setText(name));
			assertEquals(allowed[i], save.isEnabled(), name);
		}
		SwingUtilities.invokeAndWait(() -> field.setText(chosen));
		// Posted, because the save may open further dialogs that the test must then find.
		SwingUtilities.invokeLater(save::doClick);
	}

	/**
	 * Finds the dialog holding a file chooser, then selects the file and approves it. This is
	 * posted so the test thread can look for whatever the approval opens next.
	 */
	private static void choose(File file) throws Exception {
		JDialog dialog = dialog(d -> null != find(d, JFileChooser.class, c -> true));
		JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	private static void click(Container container, String text) throws Exception {
		// After a theme or font change a newly shown dialog gets its look and feel later, on the event thread, and an
		// option pane makes its buttons anew then: a button found before that is no longer in the dialog.
		SwingUtilities.invokeAndWait(VCellLookAndFeel::refreshStaleComponentsIfPending);
		AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
		// Posted, not awaited, because the button may close a modal dialog or open another.
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Depth first, checking each child before its own children; the container itself is not
	 * tested. Returns the first match or null. Class<? super C> lets a raw class such as
	 * JComboBox.class be paired with a predicate on C.
	 */
	@SuppressWarnings("unchecked")
	private static <C> C find(Container container, Class<? super C> type, Predicate<C> matching) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && matching.test((C) child)) {
				return (C) child;
			}
			C found = child instanceof Container inner ? find(inner, type, matching) : null;
			if (null != found) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Up to 200 tries, 50 ms apart, so about 10 seconds. Both null and Boolean.FALSE count as not
	 * yet. The value is returned so callers get what they were waiting for.
	 */
	private static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			T value = condition.get();
			if (null != value && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Waited in vain");
	}
}
