package org.calvotec.documentation;

import cbit.vcell.client.laf.AppearanceMenus;
import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.client.laf.VCellFonts;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.ComponentView;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.client.logicalwindow.LWTopFrame;
import org.calvotec.util.OperatingSystemInfo;
import org.calvotec.util.document.VCellSoftwareVersion;
import org.calvotec.util.gui.DialogUtils;
import org.calvotec.util.gui.GeneralGuiUtils;
import org.calvotec.util.gui.VCellIcons;

public final class HelpViewer extends JPanel {
    private static final Logger LG = LogManager.getLogger(HelpViewer.class);

    private static final int DEFAULT_WIDTH = 1050;
    private static final int DEFAULT_HEIGHT = 760;
    private static final int NAVIGATION_WIDTH = 290;
    private static final int MAX_IMAGE_WIDTH = 720;
    private static final int SEARCH_DELAY_MILLIS = 250;

    private static final String CONTENTS_CARD = "contents";
    private static final String RESULTS_CARD = "results";
    private static final String CONTENTS_TAB = "Contents";
    private static final String SOURCE_FOLDER_PREFERENCE = "sourceFolder";

    /** How often a source folder is checked for changes to re-read. */
    private static final int WATCH_INTERVAL_MILLIS = 1500;

    /** The longest we wait for a folder to load before telling the user instead of leaving them to wonder. */
    private static final long LOAD_TIMEOUT_SECONDS = 20;

    /** The most pictures one page shows, and the most pixels they may take together. */
    private static final int MAX_PAGE_IMAGES = 50;
    private static final long MAX_PAGE_IMAGE_PIXELS = 16_000_000;

    /** Folders are read here rather than on the Swing thread, so a slow or stalled disk cannot hang the window. */
    private static final ExecutorService LOADER = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "help-folder-loader");
        thread.setDaemon(true);
        return thread;
    });

    /** The link colour on a light page; made readable on other backgrounds. */
    private static final Color LIGHT_THEME_LINK = new Color(0x1a5fb4);

    /** The one Help window shared by the whole application, kept so that asking again finds it in use. */
    private static WeakReference<HelpWindow> openWindow;

    /** Whether the given window is the Help window. */
    static boolean isHelpWindow(Window window) {
        return window instanceof HelpWindow;
    }

//****************************************************************
//
//	The one Help window
//  ~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++
//
//****************************************************************

    /**
     * The Help window, titled with the VCell version rather than with any one page; the title is also what its
     * Window menu entry shows.
     */
    private static final class HelpWindow extends LWTopFrame {
        private final HelpViewer viewer;

        private HelpWindow(HelpViewer viewer) {
            this.viewer = viewer;
            setTitle("Virtual Cell Help -- VCell " + VCellSoftwareVersion.fromSystemProperty().getSoftwareVersionString());
            getContentPane().add(viewer);
            setJMenuBar(viewer.createMenuBar(this));
            // Help asked for from a modal dialog must be usable while the dialog stays open.
            setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
            setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
            // The menu bar is set before pack, so that the size accounts for it.
            pack();
            GeneralGuiUtils.centerOnScreen(this);
        }

        @Override
        public String menuDescription() {
            return getTitle();
        }
    }

    /** Shows the whole of the help, starting at the table of contents. */
    public static void showHelp() {
        HelpWindow window = openHelpWindow();
        if (window == null) {
            return;
        }
        // A tab already at the contents is brought forward rather than a second one opened.
        window.viewer.showInTab(HelpTab.Location.contents());
        window.setVisible(true);
        window.toFront();
    }

    /** Shows a page of the help, by its id. */
    public static void showHelp(String pageId) {
        HelpWindow window = openHelpWindow();
        if (window == null) {
            return;
        }
        // An unknown id gives a null page, which is the table of contents.
        window.viewer.showInTab(HelpTab.Location.page(window.viewer.findPage(pageId), null));
        window.setVisible(true);
        window.toFront();
    }

    private static HelpWindow openHelpWindow() {
        // Once the window has been collected, get() returns null, and a new one is built from the
        // classpath.
        HelpWindow window = openWindow != null ? openWindow.get() : null;
        if (window != null) {
            return window;
        }
        HelpBook book;
        try {
            book = HelpBook.fromClasspath();
        } catch (IOException e) {
            LG.error("help could not be loaded", e);
            DialogUtils.showErrorDialog(null, "VCell help could not be loaded: " + e.getMessage(), e);
            return null;
        }
        window = new HelpWindow(new HelpViewer(book));
        // The window is recorded before the folder is restored, so asking again during that load
        // finds this window.
        openWindow = new WeakReference<>(window);
        // reopen the source folder of the last session, if there was one
        window.viewer.restoreSourceFolder();
        return window;
    }

//****************************************************************
//
//	The fields of a help window
//  ~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++
//
//****************************************************************

    private HelpBook book;
    private HelpRenderer renderer;
    private HelpSearch search;

    /** The source folder now being shown, from which these pages and images come; null when the built-in help is. */
    private HelpSource.Folder sourceFolder;

    /** The fingerprint of what was read, compared on each check for changes. */
    private String sourceFolderFingerprint;

    /**
     * This is true while a load or a change check is out. At most one check runs at a time, and a
     * load chosen by the user may still start. The generation is raised by each load and by the
     * switch to the built-in help.
     */
    private boolean folderTaskRunning = false;
    private int folderGeneration = 0;

    /** Each open page is a tab; several pages may be open at once. */
    private final JTabbedPane pageTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

    /** The last tab, empty and disabled: its header is the new-tab button drawn where the tabs end. */
    private final JPanel newTabPlaceholder = new JPanel();

    private final JTree contentsTree;
    private final JList<HelpSearch.Hit> resultsList = new JList<>(new DefaultListModel<>());
    private final JLabel resultsLabel = new JLabel();
    private final JTextField searchField = new JTextField();
    private final CardLayout navigationCards = new CardLayout();
    private final JPanel navigationPanel = new JPanel(navigationCards);
    private final JTabbedPane navigationTabs = new JTabbedPane();

    /** The problems tab, shown only while there is a folder to have problems in. */
    private final JPanel problemsPanel = new JPanel(new BorderLayout());
    private final Action backAction = action("Back", this::goBack);
    private final Action forwardAction = action("Forward", this::goForward);
    private final Action homeAction = action("Home", this::showTableOfContents);
    private final Action searchAction = action("Search Help", this::focusSearch);
    private final Action contentsTabAction = action(CONTENTS_TAB, this::showContentsTab);
    private final Action problemsTabAction = action("Problems", this::showProblems);
    private final Action expandAllAction = action("Expand All", this::expandAllContents);
    private final Action collapseAllAction = action("Collapse All", this::collapseAllContents);
    private final Action chooseFolderAction = action("Show Help from a Source Folder...", this::chooseSourceFolder);
    private final Action useBuiltInAction = action("Use the Built-in Help", this::useBuiltInHelp);

    private final Action newTabAction = action("New Tab", this::newTab);
    private final Action closeTabAction = action("Close Tab", this::closeTab);
    private final Action nextTabAction = action("Show Next Tab", () -> selectTab(1));
    private final Action previousTabAction = action("Show Previous Tab", () -> selectTab(-1));
    private final JButton backButton = new JButton(backAction);
    private final JButton forwardButton = new JButton(forwardAction);
    private final JButton homeButton = new JButton(homeAction);
    private final Timer searchTimer = new Timer(SEARCH_DELAY_MILLIS, event -> runSearch());
    private final Timer watchTimer = new Timer(WATCH_INTERVAL_MILLIS, event -> checkFolderForChanges());
    private final JPanel sourceBanner = new JPanel(new BorderLayout(8, 0));
    private final JLabel sourceLabel = new JLabel();
    private final JButton bannerBuiltInButton = new JButton("Use Built-in Help");

    private final JList<HelpProblem> problemsList = new JList<>(new DefaultListModel<>());
    private final JLabel problemsLabel = new JLabel();
    private final JCheckBox showErrorsCheckBox = new JCheckBox("Errors", true);
    private final JCheckBox showWarningsCheckBox = new JCheckBox("Warnings", true);

    /** The problems found in the source folder being shown. */
    private List<HelpProblem> allProblems = List.of();

    /** Set while the problems list is refilled, so that its selection changes open nothing. */
    private boolean listingProblems = false;

    /** Set while the contents tree is being made to agree with the selected tab; that is not a choice. */
    private boolean selectingProgrammatically = false;

//****************************************************************
//
//	Build the component's interface
//
//****************************************************************

    /** The platform's menu shortcut modifier, or Ctrl where there is no screen to ask. */
    static int menuMask() {
        try {
            // In a headless environment this throws; Ctrl is then used.
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (HeadlessException e) {
            return KeyEvent.CTRL_DOWN_MASK;
        }
    }

    public HelpViewer(HelpBook book) {
        super(new BorderLayout());
        this.book = book;
        renderer = new HelpRenderer(book, HelpRenderer.Target.SWING, MAX_IMAGE_WIDTH);
        contentsTree = new JTree(buildTreeModel(book));
        JPanel top = new JPanel(new BorderLayout());
        top.add(createToolBar(), BorderLayout.NORTH);
        top.add(createSourceBanner(), BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createNavigationPanel(), createContentPanel());
        // The navigation starts 290 pixels wide.
        splitPane.setDividerLocation(NAVIGATION_WIDTH);
        // With a weight of 0, all added width goes to the pages.
        splitPane.setResizeWeight(0);
        add(splitPane, BorderLayout.CENTER);
        installKeyBindings();
        watchTimer.setRepeats(true);
        // the source folder is only watched while the viewer is showing
        addHierarchyListener(event -> {
            // Only changes in whether the viewer is showing matter; other hierarchy changes are
            // ignored.
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) {
                return;
            }
            if (isShowing() && sourceFolder != null) {
                watchTimer.start();
            } else {
                watchTimer.stop();
            }
        });
    }

    private JComponent createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        String menuKey = isMac() ? "⌘" : "Ctrl+";
        backButton.setName("HelpBack");
        forwardButton.setName("HelpForward");
        backButton.setToolTipText("Back (" + menuKey + "[ or Alt+Left)");
        forwardButton.setToolTipText("Forward (" + menuKey + "] or Alt+Right)");
        homeButton.setName("HelpHome");
        homeButton.setToolTipText("Show the table of contents, with no page open (" + (isMac() ? "⇧⌘H" : "Ctrl+Shift+H") + ")");
        toolBar.add(backButton);
        toolBar.add(forwardButton);
        toolBar.add(homeButton);
        toolBar.addSeparator();
        searchField.setName("HelpSearch");
        searchField.setColumns(28);
        // it lives in a tool bar, and a text field may ask any height it likes there
        searchField.setMaximumSize(new Dimension(360, searchField.getPreferredSize().height));
        searchField.putClientProperty("JTextField.placeholderText", "Search help (" + menuKey + "F)");
        searchField.putClientProperty("JTextField.showClearButton", true);
        searchField.getAccessibleContext().setAccessibleName("Search help");
        // Every edit restarts the timer, so the search runs 250 ms after the last keystroke rather
        // than after each one.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                searchTimer.restart();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                searchTimer.restart();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                searchTimer.restart();
            }
        });
        searchField.addActionListener(event -> openFirstResult());
        searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "focusResults");
        searchField.getActionMap().put("focusResults", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                focusResults();
            }
        });
        searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clearSearch");
        searchField.getActionMap().put("clearSearch", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                searchField.setText("");
            }
        });
        searchTimer.setRepeats(false);
        JLabel searchLabel = new JLabel("Search ");
        searchLabel.setLabelFor(searchField);
        searchLabel.setToolTipText("Find pages containing all these words (" + menuKey + "F)");
        toolBar.add(searchLabel);
        toolBar.add(searchField);
        // keeps the tool bar's items at its left edge
        toolBar.add(Box.createHorizontalGlue());
        useBuiltInAction.setEnabled(false);
        problemsTabAction.setEnabled(false);
        return toolBar;
    }

    /**
     * Marks that these pages are not the help that comes with VCell, and has a button to end that.
     */
    private JComponent createSourceBanner() {
        sourceBanner.setName("HelpSourceBanner");
        sourceBanner.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 1, 0, VCellColors.getWarningForeground()),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        sourceLabel.setName("HelpSourceFolder");
        bannerBuiltInButton.setName("HelpUseBuiltIn");
        bannerBuiltInButton.setToolTipText("Stop showing the source folder and go back to the help built into VCell");
        bannerBuiltInButton.addActionListener(event -> useBuiltInHelp());
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.add(bannerBuiltInButton);
        sourceBanner.add(sourceLabel, BorderLayout.CENTER);
        sourceBanner.add(buttons, BorderLayout.EAST);
        sourceBanner.setVisible(false);
        return sourceBanner;
    }

    /** The left of the window: the contents or the search results, and the problems tab when there is one. */
    private JComponent createNavigationPanel() {
        contentsTree.setName("HelpContents");
        // A folder's headings are its own words, and one written <b> or a greater-than sign must show as
        // what it wrote rather than be read as the page's own formatting.
        contentsTree.setCellRenderer(new PlainTextTreeCellRenderer());
        contentsTree.setRootVisible(false);
        contentsTree.setShowsRootHandles(true);
        contentsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        contentsTree.getAccessibleContext().setAccessibleName("Help contents");
        contentsTree.addTreeSelectionListener(event -> openSelectedContentsEntry());
        contentsTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // A popup trigger or a press of another button leaves the selection alone.
                if (!SwingUtilities.isLeftMouseButton(event) || event.isPopupTrigger()) {
                    return;
                }
                JTree tree = contentsTree;
                // the tree does not fill its panel, so a press beyond its last row is a press on the grey nothing
                int lastRow = tree.getRowCount() - 1;
                Rectangle lastRowBounds = lastRow < 0 ? null : tree.getRowBounds(lastRow);
                // A tree with no rows has no bounds, so any press clears the selection.
                if (lastRowBounds == null || event.getY() >= lastRowBounds.y + lastRowBounds.height) {
                    tree.clearSelection();
                }
            }
        });
        // Escape in the tree shows the table of contents
        contentsTree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "showContents");
        contentsTree.getActionMap().put("showContents", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showTableOfContents();
            }
        });
        navigationPanel.add(new JScrollPane(contentsTree), CONTENTS_CARD);
        resultsList.setName("HelpSearchResults");
        resultsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        resultsList.getAccessibleContext().setAccessibleName("Search results");
        resultsList.setCellRenderer(new SearchResultRenderer());
        resultsList.addListSelectionListener(event -> {
            // Nothing opens until a drag over the list ends.
            if (!event.getValueIsAdjusting()) {
                openSelectedResult();
            }
        });
        resultsLabel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        resultsLabel.setLabelFor(resultsList);
        JPanel resultsPanel = new JPanel(new BorderLayout());
        resultsPanel.add(resultsLabel, BorderLayout.NORTH);
        resultsPanel.add(new JScrollPane(resultsList), BorderLayout.CENTER);
        navigationPanel.add(resultsPanel, RESULTS_CARD);

        problemsList.setName("HelpProblemList");
        problemsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        problemsList.getAccessibleContext().setAccessibleName("Problems in the help source");
        problemsList.setCellRenderer(new ProblemRenderer());
        problemsList.addListSelectionListener(event -> {
            // This guard keeps the list's refill, which changes its selection, from opening a
            // problem.
            if (!event.getValueIsAdjusting() && !listingProblems) {
                openSelectedProblem();
            }
        });
        problemsList.setToolTipText("Choose one to see it in full; double-click to go to it");
        problemsList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
                    HelpTab tab = selectedTab();
                    if (tab != null && tab.problem() != null) {
                        tab.goToProblem();
                    }
                }
            }
        });
        problemsLabel.setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
        problemsLabel.setLabelFor(problemsList);
        // the check boxes only filter what is listed; no problem is removed
        showErrorsCheckBox.setName("HelpShowErrors");
        showErrorsCheckBox.setToolTipText("List the errors: what the help shows wrongly, and what fails its checks");
        showErrorsCheckBox.addActionListener(event -> listProblems());
        showWarningsCheckBox.setName("HelpShowWarnings");
        showWarningsCheckBox.setToolTipText("List the warnings: worth tidying, but they fail nothing");
        showWarningsCheckBox.addActionListener(event -> listProblems());
        JPanel filters = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
        filters.add(showErrorsCheckBox);
        filters.add(showWarningsCheckBox);
        JPanel problemsHeader = new JPanel(new BorderLayout());
        problemsHeader.add(problemsLabel, BorderLayout.NORTH);
        problemsHeader.add(filters, BorderLayout.SOUTH);
        problemsPanel.setName("HelpProblems");
        problemsPanel.add(problemsHeader, BorderLayout.NORTH);
        // no horizontal scrolling: the rows wrap to the list's width instead
        JScrollPane problemsScrollPane = new JScrollPane(problemsList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        problemsPanel.add(problemsScrollPane, BorderLayout.CENTER);
        // the rows' wrapped heights depend on the list's width, so they are measured again when it changes
        problemsList.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                // JList caches its row heights. Setting a fixed height and then -1 changes the
                // property twice, which makes it measure every row again at the new width. Setting
                // -1 alone would be no change while it is already -1.
                problemsList.setFixedCellHeight(1);
                problemsList.setFixedCellHeight(-1);
            }
        });
        navigationTabs.setName("HelpNavigation");
        navigationTabs.addTab(CONTENTS_TAB, navigationPanel);
        navigationTabs.setToolTipTextAt(0, "The help's contents, or the pages matching a search");
        // A minimum width of 160 keeps the divider from hiding the contents entirely.
        navigationTabs.setMinimumSize(new Dimension(160, 0));
        return navigationTabs;
    }

    /** The problems are shown only when there is a folder to have them in: keeping the tab would bring up an empty list. */
    private void setProblemsTabShown(boolean shown) {
        // The menu item is enabled exactly while the tab exists.
        problemsTabAction.setEnabled(shown);
        int index = navigationTabs.indexOfComponent(problemsPanel);
        if (shown && index < 0) {
            navigationTabs.addTab("Problems", problemsPanel);
            navigationTabs.setToolTipTextAt(navigationTabs.getTabCount() - 1, "What to fix in the help source folder (errors/warnings)");
            // The list is refilled so that the new tab's title carries the counts.
            listProblems();
        } else if (!shown && index >= 0) {
            navigationTabs.removeTabAt(index);
        }
    }

    /** The pages, in tabs: several may be read at once. */
    private JComponent createContentPanel() {
        pageTabs.setName("HelpPages");
        pageTabs.getAccessibleContext().setAccessibleName("Open help pages");
        // the button to open the next is drawn where the tabs end, and looks like a tab beside them
        JButton plus = glyphButton(true, "HelpNewTab", "New Tab (" + (isMac() ? "⌘" : "Ctrl+") + "T)", "New tab");
        plus.addActionListener(event -> newTab());
        // The placeholder starts at index 0. Each new tab is inserted before it, so the button
        // always ends the row. Disabling it keeps a click from selecting it.
        pageTabs.addTab("", newTabPlaceholder);
        pageTabs.setTabComponentAt(0, plus);
        pageTabs.setEnabledAt(0, false);
        // A tab can land on the placeholder, for example after the tab before it is closed. It is
        // moved to the last page tab instead. With no page tab left, it stays where it is.
        pageTabs.addChangeListener(event -> {
            if (pageTabs.getSelectedComponent() == newTabPlaceholder) {
                List<HelpTab> tabs = tabs();
                if (!tabs.isEmpty()) {
                    pageTabs.setSelectedComponent(tabs.get(tabs.size() - 1));
                }
                return;
            }
            HelpTab tab = selectedTab();
            if (tab != null) {
                syncToTab(tab);
            }
        });
        return pageTabs;
    }

    /** Binds the window-wide keys: back and forward (⌘[ and ⌘] on a Mac, Ctrl elsewhere), find, and the tabs. */
    private void installKeyBindings() {
        int menuMask = menuMask();
        // Each of these has two strokes: the menu key with a bracket, or Alt with an arrow.
        bind("helpBack", this::goBack, KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, menuMask),
                KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK));
        bind("helpForward", this::goForward, KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, menuMask),
                KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK));
        bind("helpFind", this::focusSearch, KeyStroke.getKeyStroke(KeyEvent.VK_F, menuMask));
        bind("helpNewTab", this::newTab, KeyStroke.getKeyStroke(KeyEvent.VK_T, menuMask));
        bind("helpCloseTab", this::closeTab, KeyStroke.getKeyStroke(KeyEvent.VK_W, menuMask));
    }

    private static Action action(String name, Runnable command) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent event) {
                command.run();
            }
        };
    }

    private void focusSearch() {
        searchField.requestFocusInWindow();
        searchField.selectAll();
    }

    private void showContentsTab() {
        navigationTabs.setSelectedComponent(navigationPanel);
    }

    private void expandAllContents() {
        // Expanding a row adds rows below it, and getRowCount is read on each pass. Nested entries
        // are therefore reached in the same loop.
        for (int row = 0; row < contentsTree.getRowCount(); row++) {
            contentsTree.expandRow(row);
        }
    }

    private void collapseAllContents() {
        // Collapsing from the bottom leaves the indices of the rows above unchanged.
        for (int row = contentsTree.getRowCount() - 1; row >= 0; row--) {
            contentsTree.collapseRow(row);
        }
    }

    /** The window's menus; the appearance menus in the Window menu act on the given window. */
    JMenuBar createMenuBar(Component window) {
        int menuMask = menuMask();
        JMenu file = menu("File", KeyEvent.VK_F, "HelpFileMenu");
        file.add(menuItem(newTabAction, KeyStroke.getKeyStroke(KeyEvent.VK_T, menuMask)));
        file.add(menuItem(closeTabAction, KeyStroke.getKeyStroke(KeyEvent.VK_W, menuMask)));
        JMenu go = menu("Go", KeyEvent.VK_G, "HelpGoMenu");
        go.add(menuItem(backAction, KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, menuMask)));
        go.add(menuItem(forwardAction, KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, menuMask)));
        go.add(menuItem(homeAction, KeyStroke.getKeyStroke(KeyEvent.VK_H, menuMask | KeyEvent.SHIFT_DOWN_MASK)));
        go.addSeparator();
        go.add(menuItem(searchAction, KeyStroke.getKeyStroke(KeyEvent.VK_F, menuMask)));
        go.addSeparator();
        go.add(menuItem(nextTabAction, KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, menuMask | KeyEvent.SHIFT_DOWN_MASK)));
        go.add(menuItem(previousTabAction, KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, menuMask | KeyEvent.SHIFT_DOWN_MASK)));
        JMenu view = menu("View", KeyEvent.VK_V, "HelpViewMenu");
        view.add(menuItem(contentsTabAction, KeyStroke.getKeyStroke(KeyEvent.VK_1, menuMask)));
        view.add(menuItem(problemsTabAction, KeyStroke.getKeyStroke(KeyEvent.VK_2, menuMask)));
        view.addSeparator();
        view.add(menuItem(expandAllAction, null));
        view.add(menuItem(collapseAllAction, null));
        view.addSeparator();
        view.add(menuItem(chooseFolderAction, null));
        view.add(menuItem(useBuiltInAction, null));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(file);
        menuBar.add(go);
        menuBar.add(view);
        menuBar.add(LWTopFrame.createWindowMenu(true, AppearanceMenus.create(window)));
        return menuBar;
    }

    private static JMenu menu(String text, int mnemonic, String name) {
        JMenu menu = new JMenu(text);
        menu.setMnemonic(mnemonic);
        menu.setName(name);
        return menu;
    }

    private JMenuItem menuItem(Action action, KeyStroke accelerator) {
        JMenuItem item = new JMenuItem(action);
        if (accelerator == null) {
            return item;
        }
        item.setAccelerator(accelerator);
        // the menu both displays the shortcut and performs it, so the component must not too
        getInputMap(WHEN_IN_FOCUSED_WINDOW).remove(accelerator);
        return item;
    }

    private void bind(String actionKey, Runnable action, KeyStroke... keyStrokes) {
        for (KeyStroke keyStroke : keyStrokes) {
            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionKey);
        }
        getActionMap().put(actionKey, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    private static DefaultTreeModel buildTreeModel(HelpBook book) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(book.getTitle());
        addTreeNodes(root, book.getTableOfContents());
        return new DefaultTreeModel(root);
    }

    private static void addTreeNodes(DefaultMutableTreeNode parent, List<HelpTocEntry> entries) {
        for (HelpTocEntry entry : entries) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(entry);
            parent.add(node);
            addTreeNodes(node, entry.children());
        }
    }

//****************************************************************
//
//	Show a page or the table of contents
//  ~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++
//
//****************************************************************

    /** Shows the page with the given id in the tab in front. */
    public void showPage(String pageId) {
        tab().open(HelpTab.Location.page(findPage(pageId), null), List.of());
    }

    /** The page with the given id, or null, which stands for the table of contents, when there is none. */
    private HelpPage findPage(String pageId) {
        HelpPage page = book.findPage(pageId);
        if (page == null) {
            LG.warn("no help page with id '" + pageId + "'; showing the contents");
        }
        return page;
    }

    /** Shows the table of contents in the tab in front. */
    public void showTableOfContents() {
        tab().open(HelpTab.Location.contents(), List.of());
    }

//****************************************************************
//
//	The tabs of the pages: several may be read at once
//  ~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++
//
//****************************************************************

    /** The tab in front, or one opened when none is. */
    private HelpTab tab() {
        HelpTab tab = selectedTab();
        return tab != null ? tab : addTab(true);
    }

    private HelpTab selectedTab() {
        return pageTabs.getSelectedComponent() instanceof HelpTab tab ? tab : null;
    }

    private List<HelpTab> tabs() {
        List<HelpTab> tabs = new ArrayList<>();
        for (int index = 0; index < pageTabs.getTabCount(); index++) {
            if (pageTabs.getComponentAt(index) instanceof HelpTab tab) {
                tabs.add(tab);
            }
        }
        return tabs;
    }

    private HelpTab addTab(boolean select) {
        HelpTab tab = new HelpTab(this);
        // The tab goes in at the placeholder's index, which pushes the placeholder right.
        pageTabs.insertTab("", null, tab, null, pageTabs.indexOfComponent(newTabPlaceholder));
        // The header can be set only once the tab is in place, so its index is looked up again.
        pageTabs.setTabComponentAt(pageTabs.indexOfComponent(tab), new TabHeader(tab));
        if (select) {
            pageTabs.setSelectedComponent(tab);
        }
        updateTabActions();
        return tab;
    }

    /** Brings forward a tab already showing the location, or opens it in a new tab, leaving the others as they were. */
    void showInTab(HelpTab.Location location) {
        for (HelpTab tab : tabs()) {
            // A tab counts as already showing the location when its location is equal to it.
            if (tab.place().equals(location)) {
                pageTabs.setSelectedComponent(tab);
                return;
            }
        }
        addTab(true).open(location, List.of());
    }

    private void newTab() {
        addTab(true).open(HelpTab.Location.contents(), List.of());
    }

    private void closeTab() {
        HelpTab tab = selectedTab();
        if (tab != null) {
            closeTab(tab);
        }
    }

    private void closeTab(HelpTab tab) {
        pageTabs.remove(tab);
        updateTabActions();
        // The window closes only when no page tab is left.
        if (!tabs().isEmpty()) {
            return;
        }
        // closing the last tab closes the window
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            // A closing event, rather than dispose, lets the frame's own close handling run.
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        }
    }

    private void selectTab(int step) {
        List<HelpTab> tabs = tabs();
        if (tabs.size() < 2) {
            return;
        }
        // indexOf is -1 when the placeholder is in front; counting then starts from the first tab.
        // floorMod wraps around: with index 0, step -1 and 3 tabs, it selects index 2.
        int index = Math.max(0, tabs.indexOf(selectedTab()));
        pageTabs.setSelectedComponent(tabs.get(Math.floorMod(index + step, tabs.size())));
    }

    private void updateTabActions() {
        int count = tabs().size();
        nextTabAction.setEnabled(count > 1);
        previousTabAction.setEnabled(count > 1);
        closeTabAction.setEnabled(count > 0);
    }

    /** Learns that a tab shows a new place: its title is updated, and the window follows it if it is in front. */
    void tabShown(HelpTab tab) {
        int index = pageTabs.indexOfComponent(tab);
        if (index >= 0) {
            pageTabs.setTitleAt(index, tab.fullTitle());
            // A tooltip starting with <html> would be read as HTML, so the brackets are replaced.
            pageTabs.setToolTipTextAt(index, plainText(tab.fullTitle()));
            if (pageTabs.getTabComponentAt(index) instanceof TabHeader header) {
                header.refresh();
            }
        }
        if (tab == selectedTab()) {
            syncToTab(tab);
        }
    }

    /** Makes the contents, back, forward and the problems follow the tab in front. */
    private void syncToTab(HelpTab tab) {
        selectInContents(tab.currentPage());
        // A result whose page is no longer shown is let go, so that choosing it again opens it.
        if (resultsList.getSelectedValue() != null && resultsList.getSelectedValue().page() != tab.currentPage()) {
            resultsList.clearSelection();
        }
        backAction.setEnabled(tab.canGoBack());
        forwardAction.setEnabled(tab.canGoForward());
        listProblems();
    }

    private void goBack() {
        tab().goBack();
    }

    private void goForward() {
        tab().goForward();
    }

    /** The header of a page tab: its title and a close button. */
    private final class TabHeader extends JPanel {
        private final HelpTab tab;
        private final JLabel title = new JLabel();

        private TabHeader(HelpTab tab) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            this.tab = tab;
            setOpaque(false);
            // these names are the documents' own words, so their marks must show as marks
            title.putClientProperty("html.disable", Boolean.TRUE);
            title.setAlignmentY(Component.CENTER_ALIGNMENT);
            JButton close = glyphButton(false, "HelpCloseTab", "Close Tab (" + (isMac() ? "⌘" : "Ctrl+") + "W)", "Close tab");
            close.addActionListener(event -> closeTab(this.tab));
            add(title);
            add(Box.createHorizontalStrut(6));
            add(close);
            refresh();
        }

        private void refresh() {
            title.setText(tab.title());
            title.setIcon(tab.icon());
        }
    }

    /** A button drawn rather than labelled, so that it looks like a tab and shows no button's border until it has focus. */
    private static JButton glyphButton(boolean plus, String name, String toolTip, String accessibleName) {
        // The glyph is 14 pixels square. For the plus, inset 3 gives strokes from 3 to 10 through
        // the middle at 7. For the cross, inset 4 gives diagonals from 4 to 9.
        final int size = 14;
        Icon glyph = new Icon() {
            @Override
            public void paintIcon(Component component, Graphics graphics, int x, int y) {
                // The glyph draws on a copy, so the antialiasing and stroke do not carry over to
                // the caller's graphics.
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Color color = component.isEnabled() ? UIManager.getColor("Label.foreground") : UIManager.getColor("Label.disabledForeground");
                g.setColor(color != null ? color : Color.DARK_GRAY);
                g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                int inset = plus ? 3 : 4;
                int low = inset;
                int high = size - 1 - inset;
                if (plus) {
                    int middle = size / 2;
                    g.drawLine(x + middle, y + low, x + middle, y + high);
                    g.drawLine(x + low, y + middle, x + high, y + middle);
                } else {
                    g.drawLine(x + low, y + low, x + high, y + high);
                    g.drawLine(x + high, y + low, x + low, y + high);
                }
                g.dispose();
            }

            @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }
        };
        JButton button = new JButton(glyph);
        button.setName(name);
        button.setToolTipText(toolTip);
        button.getAccessibleContext().setAccessibleName(accessibleName);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        // The button is 16 pixels square: the 14-pixel glyph plus a 1-pixel border on each side.
        Dimension exact = new Dimension(size + 2, size + 2);
        button.setPreferredSize(exact);
        button.setMinimumSize(exact);
        button.setMaximumSize(exact);
        button.setAlignmentY(Component.CENTER_ALIGNMENT);
        // a line border shows only while the button has focus
        Border unfocused = BorderFactory.createEmptyBorder(1, 1, 1, 1);
        button.setBorder(unfocused);
        button.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent event) {
                Color focus = UIManager.getColor("Focus.color");
                button.setBorder(BorderFactory.createLineBorder(focus != null ? focus : VCellColors.getDimForeground()));
            }

            @Override
            public void focusLost(java.awt.event.FocusEvent event) {
                button.setBorder(unfocused);
            }
        });
        return button;
    }

    /** Follows a link on a tab's page: outside links in the browser, others in that tab or in a new one. */
    void followLink(HelpTab tab, String href, boolean inNewTab) {
        if (href == null || href.isBlank()) {
            return;
        }
        if (HelpBook.isExternal(href)) {
            if (!HelpBook.isAllowedExternalLink(href)) {
                LG.warn("help link '" + href + "' was not opened: only http, https and mailto links are");
                return;
            }
            DialogUtils.browserLauncher(this, href, "Could not open " + href);
            return;
        }
        String fragment = HelpBook.fragmentOf(href);
        // On the table of contents, links resolve as if written in toc.md.
        String fromPath = tab.currentPage() != null ? tab.currentPage().path() : "toc.md";
        String targetPath = HelpBook.resolvePath(fromPath, href);
        // The path is null when the link cannot be resolved from here.
        HelpPage target = targetPath == null ? null : book.getPageByPath(targetPath);
        // Any other file of the help the page links to, such as a picture, opens in the browser, as on the exported site.
        URL resource = (target == null && targetPath != null) ? book.getResourceUrl(targetPath) : null;
        if (resource != null) {
            DialogUtils.browserLauncher(this, resource.toExternalForm(), "Could not open " + href);
            return;
        }
        if (target == null) {
            LG.warn("help link '" + href + "' on " + fromPath + " does not resolve");
            return;
        }
        // the anchor is resolved against the page it names, falling back to the fragment as written
        String headingId = book.resolveHeadingId(target, fragment);
        HelpTab.Location location = HelpTab.Location.page(target, headingId != null ? headingId : fragment);
        (inNewTab ? addTab(false) : tab).open(location, List.of());
    }

    /** Opens the page of the chosen contents entry, or the table of contents when the choice is cleared. */
    private void openSelectedContentsEntry() {
        // Selections made to follow a tab are not requests to open anything.
        if(selectingProgrammatically) return;
        TreePath selection = contentsTree.getSelectionPath();
        HelpTab tab = tab();
        if (selection == null) {
            // a cleared selection asks for the contents, unless they are shown already
            if (!tab.showsContents()) {
                showTableOfContents();
            }
            return;
        }
        Object userObject = ((DefaultMutableTreeNode) selection.getLastPathComponent()).getUserObject();
        if (!(userObject instanceof HelpTocEntry entry) || entry.pagePath() == null) {
            return;
        }
        HelpPage page = book.getPageByPath(entry.pagePath());
        // requesting the page being read asks for nothing
        if (page != null && page != tab.currentPage()) {
            tab.open(HelpTab.Location.page(page, null), List.of());
        }
    }

    /** Selects the tree entry of the given page, without reopening the page it selects. */
    private void selectInContents(HelpPage page) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) contentsTree.getModel().getRoot();
        if (page == null) {
            clearContentsSelection();
            return;
        }
        Enumeration<?> nodes = root.preorderEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            // A page listed more than once selects its first entry in preorder.
            if (node.getUserObject() instanceof HelpTocEntry entry && page.path().equals(entry.pagePath())) {
                TreePath path = new TreePath(node.getPath());
                // Without this flag, setting the selection would reopen the page through the
                // tree's selection listener.
                selectingProgrammatically = true;
                try {
                    contentsTree.setSelectionPath(path);
                    contentsTree.scrollPathToVisible(path);
                } finally {
                    selectingProgrammatically = false;
                }
                return;
            }
        }
        clearContentsSelection();
    }

    /** A page with no place in the contents shows none chosen, rather than one carried over from another tab. */
    private void clearContentsSelection() {
        selectingProgrammatically = true;
        try {
            contentsTree.clearSelection();
        } finally {
            selectingProgrammatically = false;
        }
    }




//****************************************************************
//
//	A source folder, chosen out of the application
//  ~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++~+++
//
//****************************************************************

    /** Everything read out of a folder, ready to be shown. */
    private record FolderLoad(HelpSource.Folder folder, HelpBook book, List<HelpProblem> problems, String fingerprint) {
        static FolderLoad load(File directory) throws IOException {
            HelpSource.Folder folder = HelpSource.Folder.open(directory);
            // The fingerprint is taken before the pages are read. A file changed while they are
            // read then differs at the next check and brings a reload, rather than going unseen.
            String fingerprint = HelpViewer.fingerprint(folder);
            HelpBook book = new HelpBook(folder);
            return new FolderLoad(folder, book, HelpChecks.check(book), fingerprint);
        }
    }

    private static Preferences preferences() {
        // The preference belongs to this package's node for the current user.
        return Preferences.userNodeForPackage(HelpViewer.class);
    }

    /**
     * Reopens the source folder of the last session. The preference is forgotten before the folder is read, and
     * written again only once it shows, so a folder that fails is not tried again at every start.
     */
    private void restoreSourceFolder() {
        String saved;
        try {
            saved = preferences().get(SOURCE_FOLDER_PREFERENCE, null);
            if (saved != null) {
                preferences().remove(SOURCE_FOLDER_PREFERENCE);
                // The removal is flushed before the read, so a read that hangs or crashes the
                // application is not tried again at the next start.
                preferences().flush();
            }
        } catch (RuntimeException | BackingStoreException e) {
            // When the preferences cannot be read, nothing is restored.
            return;
        }
        if (saved == null || saved.isBlank()) {
            return;
        }
        // Pass false: a failure is reported in the banner, not in a dialog, at start-up.
        loadSourceFolder(new File(saved), false);
    }

    private void chooseSourceFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setDialogTitle("Choose a Help Source Folder");
        chooser.setApproveButtonText("Show This Help");
        if (sourceFolder != null) {
            chooser.setCurrentDirectory(sourceFolder.getRoot().toFile());
        }
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        loadSourceFolder(chooser.getSelectedFile(), true);
    }

    /**
     * Reads the folder away from the Swing thread and shows it once it has arrived. A load not chosen by the user is
     * skipped while another folder task is running; one chosen now always goes ahead, and only the latest load is
     * shown.
     */
    void loadSourceFolder(File directory, boolean chosenNow) {
        // Restores and change checks give way to a running task. A folder the user has just chosen
        // replaces whatever is running.
        if (folderTaskRunning && !chosenNow) {
            return;
        }
        folderTaskRunning = true;
        // Every load takes a new generation, and a result is shown only while its generation is
        // still the latest. Two folders chosen quickly one after the other therefore show only the
        // second, whichever read finishes first.
        int generation = ++folderGeneration;
        // The wait cursor is reset only by the latest task's completion or by useBuiltInHelp.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return FolderLoad.load(directory);
                    } catch (IOException e) {
                        // The IOException travels wrapped, and describeFailure unwraps it. A
                        // timeout arrives unwrapped as a TimeoutException.
                        throw new CompletionException(e);
                    }
                }, LOADER)
                .orTimeout(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .whenComplete((loaded, error) -> SwingUtilities.invokeLater(() -> {
                    // something else has been started since this one was: it has what is wanted
                    if (generation != folderGeneration) {
                        return;
                    }
                    // Only the latest task clears the flag and the wait cursor. A superseded one
                    // returns above and leaves both to the task that replaced it.
                    folderTaskRunning = false;
                    setCursor(Cursor.getDefaultCursor());
                    if (error == null) {
                        showFolder(loaded);
                        return;
                    }
                    folderLoadFailed(directory, describeFailure(error), chosenNow);
                }));
    }

    /** What can be said to a writer who is not a programmer: not an exception class, nor three causes down. */
    private static String describeFailure(Throwable error) {
        // Only a CompletionException is unwrapped. For example, a FolderException thrown while
        // reading arrives as CompletionException(FolderException), and its own message is what is
        // shown.
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        if (cause instanceof HelpSource.FolderException) {
            return cause.getMessage();
        }
        if (cause instanceof TimeoutException) {
            return "Reading the folder took longer than " + LOAD_TIMEOUT_SECONDS + " seconds.";
        }
        if (cause instanceof IOException) {
            return "The help in this folder could not be read: " + cause.getMessage();
        }
        // anything else is a bug, so it is logged in full
        LG.error("help source folder could not be loaded", cause);
        return "The help in this folder could not be read (" + cause.getClass().getSimpleName() + ").";
    }

    private void folderLoadFailed(File directory, String message, boolean chosenNow) {
        if (chosenNow) {
            // Dialog text can be read as HTML, so the message's angle brackets are replaced.
            DialogUtils.showWarningDialog(this, plainText(message));
            return;
        }
        if (sourceFolder != null) {
            // keep showing what was last read; the next check reloads whatever the folder then holds
            sourceFolderFingerprint = null;
            sourceLabel.setText("<html>Showing help from <b>" + escapeHtml(sourceFolder.describe())
                    + "</b> as last read. Reloading failed: " + escapeHtml(message) + "</html>");
            return;
        }
        // the folder was never shown: the built-in help stays, and the banner says why
        LG.warn("help source folder " + directory + " was not shown: " + message);
        sourceLabel.setText("<html>The help source folder <b>" + escapeHtml(directory.getPath())
                + "</b> could not be shown, so this is the built-in help. " + escapeHtml(message) + "</html>");
        // The problems tab is hidden, because no folder is shown to have problems in.
        setProblemsTabShown(false);
        sourceBanner.setVisible(true);
    }

    private void showFolder(FolderLoad loaded) {
        // A reload of the same root keeps each tab's scroll position. A different folder is
        // treated as newly chosen.
        boolean firstTime = sourceFolder == null || !sourceFolder.getRoot().equals(loaded.folder().getRoot());
        sourceFolder = loaded.folder();
        sourceFolderFingerprint = loaded.fingerprint();
        try {
            // remembered only once the folder has shown
            preferences().put(SOURCE_FOLDER_PREFERENCE, loaded.folder().getRoot().toString());
        } catch (RuntimeException e) {
            LG.warn("could not remember the help source folder", e);
        }
        // Pass true to keep each tab's scroll position.
        setBook(loaded.book(), !firstTime);
        setProblemsTabShown(true);
        setProblems(loaded.problems());
        sourceLabel.setText("<html>Showing help from the source folder <b>"
                + escapeHtml(loaded.folder().describe())
                + "</b>, not the help built into VCell. It reloads when files change.</html>");
        sourceLabel.setToolTipText(loaded.folder().describe());
        sourceBanner.setVisible(true);
        useBuiltInAction.setEnabled(true);
        // When not showing, the hierarchy listener starts the timer once it is.
        if (isShowing()) {
            watchTimer.start();
        }
        // the problems come forward by themselves only for a newly chosen folder that has errors
        if (firstTime && !HelpChecks.errors(loaded.problems()).isEmpty()) {
            showProblems();
        }
    }

    private void useBuiltInHelp() {
        watchTimer.stop();
        // A load still reading the folder has done so under the settings being given up: its result is
        // dropped rather than put up over them.
        ++folderGeneration;
        // The superseded task will not clear these, since its generation no longer matches, so
        // they are cleared here.
        folderTaskRunning = false;
        setCursor(Cursor.getDefaultCursor());
        // the folder is not reopened at the next start
        try {
            preferences().remove(SOURCE_FOLDER_PREFERENCE);
        } catch (RuntimeException e) {
            LG.warn("could not forget the help source folder", e);
        }
        sourceBanner.setVisible(false);
        useBuiltInAction.setEnabled(false);
        // With no folder shown, only the banner and the action needed undoing, for example after a
        // restored folder failed to load.
        if (sourceFolder == null) {
            return;
        }
        sourceFolder = null;
        sourceFolderFingerprint = null;
        // tabs showing the folder's problems have nothing to show in the built-in help
        for (HelpTab tab : tabs()) {
            if (tab.problem() != null) {
                pageTabs.remove(tab);
            }
        }
        updateTabActions();
        setProblems(List.of());
        setProblemsTabShown(false);
        try {
            // A failure here is only logged; the book shown stays as it was.
            setBook(HelpBook.fromClasspath(), false);
        } catch (IOException e) {
            LG.error("built-in help could not be loaded", e);
        }
    }

    /** Checks in the background whether the folder's files have changed, and reloads it when they have. */
    private void checkFolderForChanges() {
        HelpSource.Folder folder = sourceFolder;
        if (folder == null || folderTaskRunning) {
            return;
        }
        folderTaskRunning = true;
        // A check reads the generation but does not raise it, so it never supersedes a load. A
        // load or a switch to the built-in help started meanwhile raises it, and the check's
        // result is then dropped.
        int generation = folderGeneration;
        CompletableFuture
                .supplyAsync(() -> fingerprint(folder), LOADER)
                .orTimeout(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .whenComplete((fingerprint, error) -> SwingUtilities.invokeLater(() -> {
                    if (generation != folderGeneration) {
                        return;
                    }
                    folderTaskRunning = false;
                    // The error test must come first: on failure the fingerprint is null. A folder
                    // replaced since the check began is not reloaded from this stale result.
                    if (error != null || folder != sourceFolder || fingerprint.equals(sourceFolderFingerprint)) {
                        return;
                    }
                    // This goes ahead because the flag was cleared just above. It is not chosen
                    // now, so a failure goes to the banner rather than a dialog.
                    loadSourceFolder(folder.getRoot().toFile(), false);
                }));
    }

    /** The paths, sizes and change times of the folder's files: it tells of a change without reading the files. */
    private static String fingerprint(HelpSource.Folder folder) {
        Path root = folder.getRoot();
        StringBuilder fingerprint = new StringBuilder();
        // This is an array because the lambda below cannot assign a local variable.
        int[] count = {0};
        for (String top : List.of("toc.md", "pages", "images")) {
            Path start = root.resolve(top);
            // A part that is absent is skipped. Its later appearance adds entries and so changes
            // the fingerprint.
            if (!Files.exists(start, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            try (Stream<Path> entries = Files.walk(start, HelpSource.MAX_PATH_SEGMENTS)) {
                // Each part contributes at most 5001 entries.
                entries.limit(5001).forEach(entry -> {
                    count[0]++;
                    try {
                        // NOFOLLOW_LINKS gives a link's own size and time, not those of its
                        // target.
                        BasicFileAttributes attributes = Files.readAttributes(entry, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                        fingerprint.append(root.relativize(entry)).append('|')
                                .append(attributes.size()).append('|')
                                .append(attributes.lastModifiedTime().toMillis()).append('\n');
                    } catch (IOException e) {
                        // A file whose attributes cannot be read is recorded by name only, so its
                        // later changes are not seen.
                        fingerprint.append(entry.getFileName()).append("|?\n");
                    }
                });
            } catch (IOException | RuntimeException e) {
                // a part that cannot be listed still counts towards the fingerprint
                fingerprint.append(top).append("|unreadable\n");
            }
        }
        // the count and length go along with the hash, so that fewer changes go unseen
        return count[0] + ":" + Integer.toHexString(fingerprint.toString().hashCode()) + ":" + fingerprint.length();
    }

    /** Shows another book: rebuilds the contents and reloads every tab. */
    private void setBook(HelpBook newBook, boolean keepScroll) {
        book = newBook;
        renderer = new HelpRenderer(newBook, HelpRenderer.Target.SWING, MAX_IMAGE_WIDTH);
        // The index belongs to the old book; it is built again from the new one at the next
        // search.
        search = null;
        // Replacing the model clears the selection and fires a selection event. Without the guard,
        // that would open the table of contents in the tab in front.
        selectingProgrammatically = true;
        try {
            contentsTree.setModel(buildTreeModel(newBook));
        } finally {
            selectingProgrammatically = false;
        }
        for (HelpTab tab : tabs()) {
            tab.reload(keepScroll);
        }
        // Removing problem tabs can leave none. One is then opened at the contents; it is created
        // by tab().
        if (tabs().isEmpty()) {
            showTableOfContents();
        }
        // new or changed pages may now match the words being searched for
        if (!searchField.getText().isBlank()) {
            runSearch();
        }
    }

    /** Replaces the problems found in the source being shown, telling every tab. */
    private void setProblems(List<HelpProblem> problems) {
        // The list is copied, so a later change to the caller's list does not reach the tabs.
        allProblems = List.copyOf(problems);
        for (HelpTab tab : tabs()) {
            tab.problemsChanged(allProblems);
        }
        listProblems();
    }

    /** Whether the given problem is among those found in the source. */
    boolean isReported(HelpProblem problem) {
        return allProblems.contains(problem);
    }

    /**
     * Lists the problems of the tab in front's page (all of them when it shows no page), filtered by the ticked kinds,
     * and counts each kind.
     */
    private void listProblems() {
        HelpTab tab = selectedTab();
        // A problem tab keeps the scope it was opened from. A page tab is scoped to its page. The
        // contents, or no tab at all, cover every page.
        String scopePath = tab == null ? null
                : tab.problem() != null ? tab.place().problemScope()
                : tab.currentPage() != null ? tab.currentPage().path()
                : null;
        List<HelpProblem> inScope = scopePath == null
                ? allProblems
                : allProblems.stream().filter(problem -> problem.path().equals(scopePath)).toList();
        long warnings = inScope.stream().filter(HelpProblem::isWarning).count();
        // Everything that is not a warning counts as an error.
        long errors = inScope.size() - warnings;
        List<HelpProblem> shown = inScope.stream()
                .filter(problem -> problem.isWarning() ? showWarningsCheckBox.isSelected() : showErrorsCheckBox.isSelected())
                .toList();
        HelpProblem selected = tab == null ? null : tab.problem();
        DefaultListModel<HelpProblem> model = (DefaultListModel<HelpProblem>) problemsList.getModel();
        // Clearing and refilling the model changes the selection. This flag keeps those changes
        // from opening problem tabs.
        listingProblems = true;
        try {
            model.clear();
            model.addAll(shown);
            // The tab's problem is selected only while it is listed, so a filter that hides it
            // clears the selection.
            if (selected != null && shown.contains(selected)) {
                problemsList.setSelectedValue(selected, true);
            } else {
                problemsList.clearSelection();
            }
        } finally {
            listingProblems = false;
        }
        showErrorsCheckBox.setText("Errors (" + errors + ")");
        showWarningsCheckBox.setText("Warnings (" + warnings + ")");
        String scope = scopePath == null ? "All pages" : "This page (Home shows all)";
        String status = !inScope.isEmpty() && shown.isEmpty()
                ? "None of the ticked kinds."
                : inScope.isEmpty() ? (scopePath == null ? "No problems found." : "No problems on this page.")
                : "";
        // HTML is used only to add a second line, for the status.
        problemsLabel.setText(status.isEmpty() ? scope : "<html>" + scope + "<br>" + status + "</html>");
        int index = navigationTabs.indexOfComponent(problemsPanel);
        if (index >= 0) {
            navigationTabs.setTitleAt(index, "Problems (" + errors + "/" + warnings + ")");
        }
    }

    /** Lets a path break after each slash, so that a long one can wrap in a narrow row. */
    private static String breakablePaths(String text) {
        return text.replace("/", "/\u200B");
    }

    /** Shows the problems tab, and moves the keyboard to its list when there is anything in it. */
    private void showProblems() {
        setProblemsTabShown(true);
        navigationTabs.setSelectedComponent(problemsPanel);
        if (problemsList.getModel().getSize() > 0) {
            problemsList.requestFocusInWindow();
        }
    }

    private void openSelectedProblem() {
        HelpProblem problem = problemsList.getSelectedValue();
        if (problem == null) {
            return;
        }
        // a tab already showing this problem is brought to the front
        for (HelpTab tab : tabs()) {
            if (problem.equals(tab.problem())) {
                pageTabs.setSelectedComponent(tab);
                return;
            }
        }
        // otherwise it opens in the problem tab in front, or in a new tab, keeping the scope the list had
        HelpTab selected = selectedTab();
        // This must be computed the same way as in listProblems, so that the new tab lists what
        // the list listed.
        String scopePath = selected == null ? null
                : selected.problem() != null ? selected.place().problemScope()
                : selected.currentPage() != null ? selected.currentPage().path()
                : null;
        // A problem tab in front is reused; any other tab is left alone, and a new one is opened.
        HelpTab tab = selected != null && selected.problem() != null ? selected : addTab(true);
        tab.open(HelpTab.Location.problem(problem, scopePath), List.of());
    }

    private static final class ProblemRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (!(value instanceof HelpProblem problem)) {
                return this;
            }
            Icon icon = problem.isWarning() ? VCellIcons.issueWarningIcon : VCellIcons.issueErrorIcon;
            setIcon(icon);
            setIconTextGap(6);
            // the icon stays beside the first line
            setVerticalAlignment(TOP);
            setVerticalTextPosition(TOP);
            // the table's width makes the text wrap to the list's width
            int textWidth = Math.max(120, list.getWidth() - 20 - icon.getIconWidth() - getIconTextGap());
            // the place is drawn dimmer than the kind
            String dim = VCellColors.toHtmlColor(isSelected ? getForeground() : VCellColors.getDimForeground());
            // The first letter is raised to upper case; an empty message stays empty.
            String message = problem.message().isEmpty() ? "" : Character.toUpperCase(problem.message().charAt(0)) + problem.message().substring(1);
            setText("<html><table width='" + textWidth + "' cellpadding='0' cellspacing='0' border='0'>"
                    + "<tr><td><b>" + escapeHtml(problem.kind().label()) + "</b><br>"
                    + "<font color='" + dim + "'>" + breakablePaths(escapeHtml(problem.location())).replace(", line ", ", line&nbsp;") + "</font>"
                    + "</td></tr></table></html>");
            // With no tooltip of its own, the list shows its own hint instead.
            setToolTipText(null);
            setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
            getAccessibleContext().setAccessibleName((problem.isWarning() ? "Warning: " : "Error: ")
                    + problem.kind().label() + ", " + problem.location() + ". " + message);
            return this;
        }
    }

    /**
     * A folder's headings are its own words: a &lt;b&gt; or a &lt; in one is shown as written, not read as HTML.
     */
    static final class PlainTextTreeCellRenderer extends DefaultTreeCellRenderer {
        PlainTextTreeCellRenderer() {
            putClientProperty("html.disable", Boolean.TRUE);
        }

        @Override
        public void updateUI() {
            super.updateUI();
            // The property is set again after each change of look, as well as in the constructor.
            putClientProperty("html.disable", Boolean.TRUE);
        }
    }

    /**
     * The page engine without the element kinds that ask for input, run something or load something: objects,
     * applets, form fields and frames. Headings, tables, pictures, lists and links are untouched.
     */
    static final class SafeHtmlEditorKit extends HTMLEditorKit {
        private static final Set<HTML.Tag> BLOCKED_TAGS = Set.of(HTML.Tag.OBJECT, HTML.Tag.APPLET, HTML.Tag.INPUT,
                HTML.Tag.SELECT, HTML.Tag.TEXTAREA, HTML.Tag.FRAME, HTML.Tag.FRAMESET, HTML.Tag.ISINDEX);

        /** Every blocked element is given a view with no component in it. */
        private final ViewFactory viewFactory = new HTMLEditorKit.HTMLFactory() {
            @Override
            public View create(Element element) {
                Object name = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
                // Elements are matched by the tag in their name attribute; anything else goes to
                // the standard factory.
                if (name instanceof HTML.Tag tag && BLOCKED_TAGS.contains(tag)) {
                    return new ComponentView(element) {
                        @Override
                        protected Component createComponent() {
                            // A component view with no component draws nothing and takes no input.
                            return null;
                        }
                    };
                }
                return super.create(element);
            }
        };

        SafeHtmlEditorKit() {
            // A form submission then only posts an event, rather than loading anything.
            setAutoFormSubmission(false);
        }

        @Override
        public ViewFactory getViewFactory() {
            return viewFactory;
        }
    }

    private void runSearch() {
        String query = searchField.getText();
        DefaultListModel<HelpSearch.Hit> model = (DefaultListModel<HelpSearch.Hit>) resultsList.getModel();
        model.clear();
        // A blank query puts the contents back and removes the highlights from the page in front.
        if (query.isBlank()) {
            navigationCards.show(navigationPanel, CONTENTS_CARD);
            HelpTab tab = selectedTab();
            if (tab != null) {
                tab.clearHighlights();
            }
            return;
        }
        // built on first use, and again after the book changes
        if (search == null) {
            search = new HelpSearch(book);
        }
        List<HelpSearch.Hit> hits = search.search(query);
        model.addAll(hits);
        resultsLabel.setText(hits.isEmpty() ? "No pages match" : hits.size() + (hits.size() == 1 ? " page" : " pages"));
        navigationCards.show(navigationPanel, RESULTS_CARD);
        navigationTabs.setSelectedComponent(navigationPanel);
    }

    private void openFirstResult() {
        // The timer is stopped first. A pending run would otherwise clear the results again and
        // drop the selection made below.
        searchTimer.stop();
        runSearch();
        if (resultsList.getModel().getSize() == 0) {
            return;
        }
        // Selecting fires the list's selection listener, which opens the page.
        resultsList.setSelectedIndex(0);
    }

    private void focusResults() {
        if (resultsList.getModel().getSize() == 0) {
            return;
        }
        if (resultsList.getSelectedIndex() < 0) {
            resultsList.setSelectedIndex(0);
        }
        resultsList.requestFocusInWindow();
    }

    private void openSelectedResult() {
        HelpSearch.Hit hit = resultsList.getSelectedValue();
        if (hit == null) {
            return;
        }
        // The tab highlights the query's terms on the page it opens.
        tab().open(HelpTab.Location.page(hit.page(), null), HelpSearch.terms(searchField.getText()));
    }

    /** A search result: the page's title, and under it its trail through the contents. */
    private final class SearchResultRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (!(value instanceof HelpSearch.Hit hit)) {
                return this;
            }
            List<String> trail = book.getTocTrail(hit.page().path());
            // A page with no place in the contents has an empty trail, and shows no second line.
            String where = String.join(" › ", trail);
            // the trail is drawn dimmer than the title
            String whereColor = VCellColors.toHtmlColor(isSelected ? getForeground() : VCellColors.getDimForeground());
            setText("<html><b>" + escapeHtml(hit.page().title()) + "</b>"
                    + (where.isEmpty() ? "" : "<br><font color='" + whereColor + "'>" + escapeHtml(where) + "</font>")
                    + "</html>");
            setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
            return this;
        }
    }

    HelpBook book() {
        return book;
    }

    HelpRenderer renderer() {
        return renderer;
    }

    /**
     * A document of the page's HTML, styled for the current theme, with a base address that loads nothing and the
     * given pictures in place of those it names.
     */
    HTMLDocument newDocument(JEditorPane pane, String pagePath, String bodyHtml, Hashtable<URL, Image> images) throws IOException, BadLocationException {
        // The pane must already use an HTMLEditorKit; this cast fails for any other kit.
        HTMLEditorKit editorKit = (HTMLEditorKit) pane.getEditorKit();
        StyleSheet styleSheet = new StyleSheet();
        // The kit's default rules come first, so the theme rules added next take precedence over
        // them.
        styleSheet.addStyleSheet(editorKit.getStyleSheet());
        styleSheet.addRule(themeCss());
        HTMLDocument document = new HTMLDocument(styleSheet);
        document.setBase(inertBase(pagePath));
        // Without this, a charset meta tag in the page makes the kit throw ChangedCharSetException
        // when it reads from a Reader.
        document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        // Swing's image views look a picture up in this table, keyed by URL, before trying to load
        // it.
        document.putProperty("imageCache", images);
        editorKit.read(new StringReader("<html><body>" + bodyHtml + "</body></html>"), document, 0);
        return document;
    }

    /** A handler that refuses every connection, so that no address under it gives rise to reading. */
    private static final URLStreamHandler LOADS_NOTHING = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws java.io.IOException {
            throw new java.io.IOException("help pages load nothing through their base address: " + url);
        }
    };

    /**
     * An absolute base address for a page of these books, that reaches nothing. The engine goes looking for an image
     * only where it has no entry in the cache handed to the document.
     */
    static URL inertBase(String pagePath) {
        try {
            // A scheme the platform does not know is accepted only because the handler is passed
            // explicitly. On failure the base is null.
            return new URL(null, "vcellhelp:/" + pagePath, LOADS_NOTHING);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The pictures of a page, read, scaled, and keyed by the addresses the page names them by, so that the engine
     * asks for them nowhere else.
     */
    Hashtable<URL, Image> decodeImages(HelpRenderer.RenderedPage rendered) {
        Hashtable<URL, Image> cache = new Hashtable<>();
        long pixels = 0;
        for (Map.Entry<String, HelpRenderer.ShownImage> entry : rendered.images().entrySet()) {
            HelpRenderer.ShownImage shown = entry.getValue();
            // The sum is kept in a long. A single 50000 by 50000 picture is 2,500,000,000 pixels,
            // which is past the int range. The sum counts every picture, even those left out or
            // unreadable.
            pixels += (long) shown.width() * shown.height();
            // The cap is checked after this picture has been added. For example, two 3000 by 3000
            // pictures make 9,000,000 and then 18,000,000 pixels, so the second is left out. Since
            // the sum stays over the cap, every later one is left out too, however small. Exactly
            // 16,000,000 pixels is still allowed.
            if (cache.size() >= MAX_PAGE_IMAGES || pixels > MAX_PAGE_IMAGE_PIXELS) {
                LG.warn("help page has more images than are shown; left out " + shown.path());
                continue;
            }
            BufferedImage image = book.readDisplayImage(shown.path(), shown.width(), shown.height());
            if (image == null) {
                continue;
            }
            try {
                // The address the page refers to it by, which may not be the spelling it was read out of.
                cache.put(URI.create(entry.getKey()).toURL(), image);
            } catch (IllegalArgumentException | MalformedURLException e) {
                LG.warn("help image " + shown.path() + " has an unusable address", e);
            }
        }
        return cache;
    }

    /** A style sheet overriding defaults from the current theme */
    private String themeCss() {
        Color background = uiColor("EditorPane.background", Color.WHITE);
        Color foreground = uiColor("EditorPane.foreground", Color.BLACK);
        Color link = VCellColors.getReadableForeground(LIGHT_THEME_LINK);
        Color rule = VCellColors.blend(background, foreground, 0.25f);
        Color codeBackground = VCellColors.blend(background, foreground, 0.07f);
        return "body { background-color: " + VCellColors.toHtmlColor(background)
                + "; color: " + VCellColors.toHtmlColor(foreground)
                + "; margin: 10px 16px 24px 16px; }"
                + " p { margin-top: 0px; margin-bottom: 8px; }"
                + " h1 { font-size: " + points(VCellFonts.Category.DISPLAY) + "pt; margin-top: 4px; margin-bottom: 10px; }"
                + " h2 { font-size: " + points(VCellFonts.Category.TITLE) + "pt; margin-top: 14px; margin-bottom: 6px; }"
                + " h3 { font-size: " + points(VCellFonts.Category.SUBTITLE) + "pt; margin-top: 12px; margin-bottom: 4px; }"
                + " a { color: " + VCellColors.toHtmlColor(link) + "; }"
                + " ul, ol { margin-top: 0px; margin-bottom: 8px; margin-left-ltr: 22px; }"
                + " li { margin-bottom: 3px; }"
                + " ul ul, ol ol, ul ol, ol ul { margin-bottom: 0px; }"
                + " code, pre { font-family: Monospaced; background-color: " + VCellColors.toHtmlColor(codeBackground) + "; }"
                + " th, td { border: 1px solid " + VCellColors.toHtmlColor(rule) + "; padding: 3px 6px; }"
                + " strong { font-weight: bold; }"
                + " em { font-style: italic; }";
    }

    /** The size of a VCell font category, in points for the style sheet. */
    private static int points(VCellFonts.Category category) {
        return VCellFonts.getFont(category).getSize();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // updateUI is called from the superclass constructor, before any part of this component exists
        if (pageTabs == null) {
            return;
        }
        // the pages are rendered again once the new look is in place
        SwingUtilities.invokeLater(() -> {
            for (HelpTab tab : tabs()) {
                tab.rerender();
            }
        });
    }

    private static Color uiColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    private static boolean isMac() {
        return OperatingSystemInfo.getInstance().isMac();
    }

    /**
     * Replaces angle brackets with look-alike marks, so that a name shows as written where HTML would otherwise be
     * read.
     */
    static String plainText(String text) {
        // This is for text not read as HTML, where an entity would show literally; it is used in
        // tooltips and dialogs.
        return text.replace('<', '‹').replace('>', '›');
    }

    private static String escapeHtml(String text) {
        // The ampersand is replaced first; otherwise the entities made next would have their own
        // ampersand escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
