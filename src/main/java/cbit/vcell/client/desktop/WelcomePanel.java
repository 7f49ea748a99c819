package cbit.vcell.client.desktop;

import cbit.vcell.client.WelcomeWindowManager;
import cbit.vcell.client.desktop.biomodel.BioModelsNetPanel;
import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.client.laf.VCellFonts;
import cbit.vcell.clientdb.DocumentManager;
import cbit.vcell.desktop.DatabaseModelsPanel;
import cbit.vcell.desktop.RecentModelsPanel;
import cbit.vcell.desktop.SearchOptions;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.calvotec.api.server.ClientServerManager;
import org.calvotec.api.server.ConnectionStatus;
import org.calvotec.documentation.HelpButton;
import org.calvotec.documentation.HelpContext;
import org.calvotec.documentation.HelpViewer;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.gui.GuiUtils;
import org.calvotec.util.gui.LoadingWheel;
import org.calvotec.util.gui.VCellIcons;

/**
 * The Welcome window's content: logging in, starting a new model, and opening existing ones.
 * <p>
 * {@link #updateConnectionStatus} is handed the state of the login, and the panel shows the
 * matching account card, buttons and model lists.
 */
@SuppressWarnings("serial")
public class WelcomePanel extends JPanel {

	// The account section's cards: the login options and the login status
	private static final String LOGIN_OPTIONS = "options";
	private static final String ACCOUNT_STATUS = "status";

	private final WelcomeWindowManager manager;
	private final RecentModelsPanel recentModels = new RecentModelsPanel();
	private final DatabaseModelsPanel databaseModels = new DatabaseModelsPanel();
	private final BioModelsNetPanel bioModelsNetPanel = new BioModelsNetPanel();
	private final JTabbedPane modelTabs = new JTabbedPane() {
		// At least as wide as the database panel's own row of tabs, plus the nested margin
		@Override
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();
			// Without the database panel the tab pane's own size stands.
			if (null == databaseModels) {
				return size;
			}
			size.width = Math.max(size.width,
					databaseModels.getTabRowWidth() + NESTED_TABS_MARGIN);
			return size;
		}
	};
	// Room for the nested tab container's own margin
	private static final int NESTED_TABS_MARGIN = 26;
	/**
	 * The tutorials tab's current title; the database panel may rename it.
	 */
	private String tutorialsTabTitle = "Tutorials";
	private final JPanel modelsArea = new JPanel(new BorderLayout(0, 8));
	/**
	 * The search runs searchPause's 150 ms after the last edit; the options panel restarts the
	 * same timer, so changing options waits the same way.
	 */
	private final SearchField searchField = new SearchField("Search models");
	private final Timer searchPause = new Timer(150, e -> search());
	/**
	 * More ways to search: where to look, which models, and their order.
	 */
	private final SearchOptionsPanel searchOptions = new SearchOptionsPanel(searchPause::restart);
	private final JToggleButton filtersButton = new JToggleButton();
	private final JPanel headerArea = new JPanel(new BorderLayout());
	private JComponent headerSection = null;
	/**
	 * How much showing the search options grew and raised the window, taken back when they close.
	 */
	private int optionsGrowth = 0;
	private int optionsRise = 0;
	private JComponent startSection = null;
	private final JPanel besideLogo = new JPanel(new GridBagLayout());
	private JComponent accountSection = null;
	private String accountCard = LOGIN_OPTIONS;
	private final CardLayout accountCards = new CardLayout();
	private final JPanel account = new JPanel(accountCards) {
		// CardLayout sizes to whichever card is the biggest, so without this the small status text
		// would hang in a box as big as the options need
		@Override
		public Dimension getPreferredSize() {
			// CardLayout keeps only the shown card visible, so the first visible card is the one
			// on show.
			for (Component card : getComponents()) {
				if (card.isVisible()) {
					return card.getPreferredSize();
				}
			}
			return super.getPreferredSize();
		}
	};

	private final JButton logInButton = new JButton("Log In / Sign Up");
	private final JButton guestButton = new JButton("Try as Guest");
	private final JButton notNowButton = new JButton("Use Offline");
	private final JLabel accountStatus = new JLabel();
	private final JButton accountButton = new JButton();
	private final JButton signUpButton = new JButton("Sign Up");
	private final Component signUpGap = Box.createHorizontalStrut(6);
	private final HelpButton accountHelp = new HelpButton("WelcomeAccountHelp", "logging in");
	private final JPanel headingRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
	private final JPanel statusRow = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
	private final JCheckBox keepOpen = new JCheckBox("Keep this window open after opening a model");
	private DocumentManager documentManager = null;
	private int state = ConnectionStatus.NOT_CONNECTED;
	private boolean loggedOut = true;
	private boolean guest = false;
	// Whether the login options were put aside with Use Offline
	private boolean loginOptionsDismissed = false;

	// The caution triangle beside the version mismatch notice
	private final CautionIcon caution = new CautionIcon();
	private final JLabel versionNotice = new JLabel("Version mismatch", caution, SwingConstants.LEADING);
	private final HelpButton versionHelp = new HelpButton("WelcomeVersionHelp", "the version mismatch");

	private final JPanel versionMismatchPanel = new JPanel(new GridBagLayout());
	private final JPanel header = new JPanel(new BorderLayout(14, 0));
	private final FlowLayout versionMismatchLayout = new FlowLayout(FlowLayout.CENTER, 0, 0);
	private final JPanel versionMismatchBelow = new JPanel(versionMismatchLayout);
	private final Icon logoIcon = new ImageIcon(VCellIcons.getJFrameImageIcon());
	private final JLabel logo = new JLabel(logoIcon, SwingConstants.CENTER);
	/**
	 * Given the logo's width, so the wheel can take the logo's place.
	 */
	private final LoadingWheel loadingWheel = new LoadingWheel(logoIcon.getIconWidth());
	private final Timer loadingWheelTurns = loadingWheel.animate(logo);
	// While the login options show: the logo beside the welcome title
	private final JPanel titleRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 0));
	// The window's width as last fitted, to tell when the user has resized it
	private int fittedWidth = -1;
	// The layout the header was last arranged for, so it is not rebuilt for everything
	private Boolean arrangedForChoosing = null;

	// The timer driving the caution triangle's pulsing, while the version mismatch is on show
	private Timer cautionPulse = null;

	public WelcomePanel(WelcomeWindowManager manager) {
		super(new BorderLayout(0, 14));
		this.manager = manager;
		databaseModels.setOpener(manager::openModel);
		databaseModels.setMenuMaker(manager::createModelMenu);
		bioModelsNetPanel.setDocumentWindowManager(manager);

		setName("WelcomePanel");
		HelpContext.setPage(this, "GeneralOverview");
		logo.setName("WelcomeLogo");
		logo.getAccessibleContext().setAccessibleName("VCell");
		setBorder(BorderFactory.createEmptyBorder(18, 22, 16, 22));

		// Built before the header and before the first status update, since showAccountCard and
		// packAndCenter use it.
		startSection = createNewModels();

		// Below the header: the version mismatch notice while the login options show, then the
		// new models row
		versionMismatchBelow.setOpaque(false);
		versionMismatchBelow.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		startSection.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
		JPanel belowHeader = new JPanel(new BorderLayout());
		belowHeader.setOpaque(false);
		belowHeader.add(versionMismatchBelow, BorderLayout.NORTH);
		belowHeader.add(startSection, BorderLayout.CENTER);

		JPanel top = new JPanel(new BorderLayout());
		top.setOpaque(false);
		top.add(createHeader(), BorderLayout.NORTH);
		top.add(belowHeader, BorderLayout.CENTER);
		// The search options, when shown, take this section's place
		headerSection = top;
		headerArea.setOpaque(false);
		headerArea.add(top, BorderLayout.CENTER);
		add(headerArea, BorderLayout.NORTH);
		add(createModelTabs(), BorderLayout.CENTER);
		add(createFooter(), BorderLayout.SOUTH);

		recentModels.setOpener(manager::openModel);
		recentModels.setMenuMaker(manager::createModelMenu);

		// Runs last, once every part exists, to set up the account card, buttons and models for
		// "not logged in".
		updateConnectionStatus(null, null);
	}

	// While the models are hidden, still as wide as the model tabs want
	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// The null check covers calls made while JPanel's constructor runs, before this class's
		// fields are set.
		if (null != modelsArea && !modelsArea.isVisible()) {
			Insets insets = getInsets();
			size.width = Math.max(size.width, modelTabs.getPreferredSize().width + insets.left + insets.right);
			return size;
		}
		return size;
	}

	/**
	 * Centers the window at the size it has with everything shown, then packs it to what is
	 * actually on show.
	 */
	public void packAndCenter() {
		Window window = SwingUtilities.getWindowAncestor(this);
		// Must run once the panel is in a window, since window is used without a null check. The
		// window is centered at its biggest size, with models, new models row and status card
		// shown, and then packed to what really shows, so later growth stays near the center.
		boolean wereOpen = modelsArea.isVisible();
		boolean wereChosen = startSection.isVisible();
		String shownCard = accountCard;
		modelsArea.setVisible(true);
		startSection.setVisible(true);
		keepOpen.setVisible(true);
		accountCards.show(account, ACCOUNT_STATUS);
		accountCard = ACCOUNT_STATUS;
		arrangeForAccountCard();
		window.pack();
		fitToScreen(window);

		Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		window.setLocation(
				screenBounds.x + (screenBounds.width - window.getWidth()) / 2,
				screenBounds.y + (screenBounds.height - window.getHeight()) / 2);

		modelsArea.setVisible(wereOpen);
		startSection.setVisible(wereChosen);
		keepOpen.setVisible(wereChosen);
		accountCards.show(account, shownCard);
		accountCard = shownCard;
		arrangeForAccountCard();
		window.pack();
		fitToScreen(window);
		// Marks this width as fitted, so packWindow does not take it as a width chosen by hand.
		fittedWidth = window.getWidth();
	}

	/**
	 * Fits the window again after what is on show changed. A width the user chose is kept when
	 * the window grows taller; a width differing from the last fitted one counts as the user's.
	 */
	private void packWindow() {
		Window window = SwingUtilities.getWindowAncestor(this);
		if (null == window || !window.isDisplayable()) {
			return;
		}
		int oldWidth = window.getWidth();
		int oldHeight = window.getHeight();
		// Before the first fit fittedWidth is -1, which no real width equals, so any width then
		// counts as the user's. Example: fitted at 600 and widened by hand to 700; if the pack
		// gives 620 by 560, up from 500 tall, the window ends at 700 by 560. If the pack makes it
		// shorter, the packed size stands.
		boolean resizedByHand = oldWidth != fittedWidth;
		window.pack();
		if (resizedByHand && window.getHeight() > oldHeight) {
			// Keep the new height, with the user's width unless the packed one is wider
			window.setSize(Math.max(oldWidth, window.getWidth()), window.getHeight());
		}
		fitToScreen(window);
		fittedWidth = window.getWidth();
	}

	/**
	 * Keeps the window no taller than the screen, and moves it up if its bottom is off screen.
	 */
	private static void fitToScreen(Window window) {
		Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		if (window.getHeight() > screenBounds.height) {
			window.setSize(window.getWidth(), screenBounds.height);
		}
		// Move up by what is below the screen, but never above the screen's top
		int below = (window.getY() + window.getHeight()) - (screenBounds.y + screenBounds.height);
		if (below > 0) {
			window.setLocation(window.getX(), Math.max(screenBounds.y, window.getY() - below));
		}
	}

	public void updateConnectionStatus(ConnectionStatus status, DocumentManager documentManager) {
		// A null status counts as state 0, the "Not logged in" state, which is also the field's
		// starting value. So the constructor's call does not reset loginOptionsDismissed.
		int state = (null == status) ? ConnectionStatus.NOT_CONNECTED : status.getStatus();
		if (ConnectionStatus.NOT_CONNECTED == state && ConnectionStatus.NOT_CONNECTED != this.state) {
			// Offer the login options again once no longer connected
			loginOptionsDismissed = false;
		}
		this.state = state;
		// While reconnecting the model lists of the last login keep showing
		boolean reconnecting = (2 == state || ConnectionStatus.INITIALIZING == state)
				&& null != this.documentManager;
		switch (state) {
			case ConnectionStatus.CONNECTED:
				accountStatus.setText(User.isGuest(status.getUserName())
						? "Logged in as a guest"
						: "Logged in as " + status.getUserName());
				break;
			case 2:
				accountStatus.setText("Disconnected from the VCell server");
				break;
			case ConnectionStatus.INITIALIZING:
				accountStatus.setText(reconnecting ? "Reconnecting..." : "Logging in...");
				break;
			default:
				accountStatus.setText("Not logged in");
				break;
		}
		loggedOut = ConnectionStatus.NOT_CONNECTED == state
				|| 2 == state && !reconnecting;
		// The guest flag is taken only from a state 1 status, so it lasts through reconnecting and
		// is cleared only when logged out.
		if (ConnectionStatus.CONNECTED == state) {
			guest = User.isGuest(status.getUserName());
		}
		if (loggedOut) {
			guest = false;
		}
		accountButton.setText(loggedOut || guest ? "Go Back" : "Log Out");
		// Disabled while a login is in progress.
		accountButton.setEnabled(ConnectionStatus.INITIALIZING != state);
		showLoading(ConnectionStatus.INITIALIZING == state);
		// Guests are offered to sign up
		signUpButton.setVisible(guest && !loggedOut);
		signUpGap.setVisible(signUpButton.isVisible());
		showAccountCard(loggedOut && !loginOptionsDismissed
				? LOGIN_OPTIONS
				: ACCOUNT_STATUS);

		// A manager passed in is taken only in state 1; while reconnecting the earlier one is
		// kept, and in every other state there is none.
		DocumentManager current = (ConnectionStatus.CONNECTED == state)
				? documentManager
				: (reconnecting ? this.documentManager : null);
		if (current != this.documentManager) {
			this.documentManager = current;
			recentModels.setDocumentManager(current);
			databaseModels.setDocumentManager(current);
			// A new login resets the tabs and the search; losing the manager does not.
			if (null != current) {
				chooseModelTabs();
			}
		}
		// The models show only while there is a database to open them from
		if (modelsArea.isVisible() != (null != current)) {
			// The search options close first, so the window gives back their growth before it is
			// packed without the models.
			if (null == current) {
				showSearchOptions(false);
			}
			modelsArea.setVisible(null != current);
			packWindow();
		}
	}

	// The loading wheel takes the logo's place while logging in
	private void showLoading(boolean on) {
		// Returns early when the wanted icon is already on show, so the wheel's timer is not
		// started twice.
		if (on == (logo.getIcon() == loadingWheel)) {
			return;
		}
		logo.setIcon(on ? loadingWheel : logoIcon);
		logo.getAccessibleContext().setAccessibleName(on ? "Logging in" : "VCell");
		if (on) {
			loadingWheelTurns.start();
		} else {
			loadingWheelTurns.stop();
		}
	}

	/**
	 * A guest gets no Recent Models tab; for anyone else it leads.
	 */
	private void chooseModelTabs() {
		// The index is read before any tab is removed or inserted; the Recent Models tab goes in
		// at index 0 so it leads.
		int recentTab = modelTabs.indexOfComponent(recentModels);
		if (guest && recentTab >= 0) {
			modelTabs.removeTabAt(recentTab);
		}
		if (!guest && recentTab < 0) {
			modelTabs.insertTab("Recent Models", null, recentModels, null, 0);
		}
		// A non-guest with no recent models starts on the database tab.
		modelTabs.setSelectedComponent(!guest && recentModels.hasModels()
				? recentModels
				: databaseModels);
		// Each login starts with an empty search and the default options
		searchField.setText("");
		searchOptions.reset();
		showSearchOptions(false);
		search();
	}

	private void search() {
		// Stopped here so a pending pause does not run the same search again.
		searchPause.stop();
		String text = searchField.getText();
		SearchOptions options = searchOptions.getOptions();
		recentModels.setSearch(text, options);
		databaseModels.setSearch(text, options);
		bioModelsNetPanel.setSearchText(text); // BioModelsNet searches models' names/ids only
		showFiltersChanged(options);
	}

	private JComponent createHeader() {
		besideLogo.setOpaque(false);

		// Beside the logo: who is logged in, or the login options
		accountSection = createAccount();
		besideLogo.add(accountSection, accountBesideLogo(true));

		versionNotice.setName("WelcomeVersionNotice");
		versionNotice.setIconTextGap(6);
		VCellFonts.setCategory(versionNotice, VCellFonts.Category.HEADING);
		versionMismatchPanel.setOpaque(false);
		versionMismatchPanel.add(versionNotice);
		versionMismatchPanel.add(versionHelp);
		versionMismatchPanel.setVisible(false);

		// Shown above the login options, with the logo beside it
		JLabel welcome = new JLabel("Welcome to Virtual Cell");
		VCellFonts.setCategory(welcome, VCellFonts.Category.TITLE);
		titleRow.setOpaque(false);
		titleRow.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		titleRow.add(welcome);

		header.setOpaque(false);
		header.add(logo, BorderLayout.WEST);
		header.add(besideLogo, BorderLayout.CENTER);
		return header;
	}

	/**
	 * Shows the version mismatch notice, with a briefly pulsing caution, or hides it.
	 *
	 * @param mismatch the two versions when they differ, or <code>null</code> to hide the notice
	 */
	public void showVersionMismatch(ClientServerManager.VersionMismatch mismatch) {
		// A notice shown again restarts the pulse from full alpha, not from where the last one
		// stopped.
		if (null != cautionPulse) {
			cautionPulse.stop();
		}
		caution.alpha = 1;
		versionMismatchPanel.setVisible(null != mismatch);
		arrangeForAccountCard();
		if (null == mismatch) {
			return;
		}
		String server = mismatch.server().getVersionNumber()
				+ " (build " + mismatch.server().getBuildNumber() + ")";
		String client = mismatch.client().getVersionNumber()
				+ " (build " + mismatch.client().getBuildNumber() + ")";
		versionHelp.setExplanation("<html>"
				+ "The latest VCell version is " + server + "; this is " + client + "."
				+ "<br>Until you upgrade, some features will be unavailable."
				+ "</html>");
		long shownAt = System.currentTimeMillis();
		// The timer runs on the event thread, so alpha is only changed where the icon paints it.
		// Three pulses of 1000 ms stop it after 3000 ms, back at full alpha.
		cautionPulse = new Timer(40, e -> {
			long elapsed = System.currentTimeMillis() - shownAt;
			if (elapsed >= CautionIcon.PULSES * CautionIcon.PULSE_MILLIS) {
				caution.alpha = 1;
				((Timer) e.getSource()).stop();
			} else {
				// One cosine cycle per pulse, starting fully opaque
				double phase = Math.PI * 2 * elapsed / CautionIcon.PULSE_MILLIS;
				// Alpha runs from 1 down to 0.15 and back. Example: 500 ms in, the phase is pi and
				// the cosine -1, giving 0.15 + 0.85 * 0 = 0.15.
				caution.alpha = (float) (0.15 + 0.85 * (0.5 + 0.5 * Math.cos(phase)));
			}
			versionNotice.repaint();
		});
		cautionPulse.start();
		revalidate();
		packWindow();
	}

	/**
	 * A filled amber triangle with a <code>!</code>, drawn at the given alpha so it can pulse.
	 */
	private static final class CautionIcon implements Icon {

		static final int PULSE_MILLIS = 1000;
		static final int PULSES = 3;
		private static final Color AMBER = new Color(0xF2A900);

		float alpha = 1;

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Drawn on a copy of the Graphics, so the alpha composite and hints do not leak into
			// the rest of the label's painting.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			int size = getIconWidth();
			// The 6% inset leaves room for the round outline stroke of size/12, which reaches
			// about 4.2% past the edge of the fill.
			float inset = size * 0.06f;

			Path2D triangle = new Path2D.Float(); // Make points clockwise from north
			triangle.moveTo(x + size / 2f, y + inset);
			triangle.lineTo(x + size - inset, y + size - inset);
			triangle.lineTo(x + inset, y + size - inset);
			triangle.closePath();
			g2.setColor(AMBER);
			g2.fill(triangle);
			// Rounds the triangle's corners
			g2.setStroke(new BasicStroke(size / 12f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.draw(triangle);

			g2.setColor(Color.BLACK);
			g2.setStroke(new BasicStroke(size / 9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// The bar runs from 38% to 66% of the height; the dot, size/8 wide, starts at 76% and
			// so ends near 88.5%, inside the triangle's base at 94%.
			g2.draw(new Line2D.Float(x + size / 2f, y + size * 0.38f, x + size / 2f, y + size * 0.66f));
			float dotSize = size / 8f;
			g2.fill(new Ellipse2D.Float(
					x + (size - dotSize) / 2f, y + size * 0.76f, dotSize, dotSize));
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return VCellFonts.ems(2.2f);
		}

		@Override
		public int getIconHeight() {
			return getIconWidth();
		}
	}

	/**
	 * The account section: the login options card and the status card with the Log Out / Go Back
	 * button and, for guests, Sign Up.
	 */
	private JComponent createAccount() {
		logInButton.setName("WelcomeLogIn");
		guestButton.setName("WelcomeGuest");
		notNowButton.setName("WelcomeNotNow");
		logInButton.addActionListener(e -> manager.logIn(false));
		guestButton.addActionListener(e -> manager.logIn(true));
		notNowButton.addActionListener(e -> {
			// Only this card changes; loggedOut stays true, so the account button reads Go Back
			// and leads back to the options.
			loginOptionsDismissed = true;
			showAccountCard(ACCOUNT_STATUS);
		});

		JPanel options = new JPanel(new GridLayout(1, 3, 6, 0));
		options.setOpaque(false);
		options.add(logInButton);
		options.add(guestButton);
		options.add(notNowButton);

		accountStatus.setName("WelcomeAccountStatus");
		accountButton.setName("WelcomeAccountButton");
		accountButton.addActionListener(e -> {
			// Loggedout users get back the login options; a guest or user is logged out.
			if (loggedOut) {
				// Back to the login options
				loginOptionsDismissed = false;
				showAccountCard(LOGIN_OPTIONS);
			} else {
				manager.logOut();
			}
		});
		signUpButton.setName("WelcomeSignUp");
		signUpButton.addActionListener(e -> manager.signUp());
		signUpButton.setVisible(false);
		signUpGap.setVisible(false);
		accountHelp.setExplanation("<html>"
				+ "You stay logged in, even when VCell restarts, until you log out."
				+ "</html>");
		accountHelp.setPage("Login");
		accountHelp.setLeadingGap(6);
		versionHelp.setLeadingGap(6);
		versionHelp.setPage("VersionMismatch");

		statusRow.setOpaque(false);
		statusRow.add(accountStatus);
		// The account button and Sign Up sit at the right, below the status
		JPanel accountButtonHolder = new JPanel();
		accountButtonHolder.setLayout(new BoxLayout(accountButtonHolder, BoxLayout.X_AXIS));
		accountButtonHolder.setOpaque(false);
		accountButtonHolder.add(Box.createHorizontalGlue());
		accountButtonHolder.add(accountButton);
		accountButtonHolder.add(signUpGap);
		accountButtonHolder.add(signUpButton);
		JPanel status = new JPanel(new BorderLayout(0, 4));
		status.setOpaque(false);
		status.add(statusRow, BorderLayout.NORTH);
		status.add(accountButtonHolder, BorderLayout.SOUTH);

		account.setName("WelcomeAccount");
		account.setOpaque(false);
		JPanel centeredOptions = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		centeredOptions.setOpaque(false);
		centeredOptions.add(options);
		account.add(centeredOptions, LOGIN_OPTIONS);
		account.add(status, ACCOUNT_STATUS);
		headingRow.setOpaque(false);
		headingRow.add(heading("Please select a login option"));

		JPanel section = new JPanel(new BorderLayout(0, 6));
		section.setOpaque(false);
		section.add(headingRow, BorderLayout.NORTH);
		section.add(account, BorderLayout.CENTER);
		return section;
	}

	/**
	 * Shows the given account card; the new models row shows only with the status card. The
	 * window is fitted again when the layout changed.
	 */
	private void showAccountCard(String card) {
		accountCard = card;
		accountCards.show(account, card);
		account.revalidate();
		// Any card but the login options counts as logged in here, so Use Offline also shows the
		// new models row.
		boolean loggedIn = !LOGIN_OPTIONS.equals(card);
		boolean resized = arrangeForAccountCard();
		if (startSection.isVisible() != loggedIn) {
			startSection.setVisible(loggedIn);
			// The keep open option shows only together with the new models row.
			keepOpen.setVisible(loggedIn);
			resized = true;
		}
		if (resized) {
			packWindow();
		}
	}

	/**
	 * Arranges the header for the current account card. With the login options the logo sits
	 * beside the title above them and the mismatch notice goes below; otherwise the logo is at the
	 * side and the notice beside it. Laid out again only when that arrangement changes.
	 *
	 * @return whether the arrangement changed
	 */
	private boolean arrangeForAccountCard() {
		boolean logginIn = LOGIN_OPTIONS.equals(accountCard);
		// Updated before the early return, so the notice and the default button follow every call,
		// even when the arrangement stays the same.
		versionMismatchBelow.setVisible(logginIn && versionMismatchPanel.isVisible());
		suggestNextStep();
		// arrangedForChoosing starts null, so the first call always arranges.
		if (Boolean.valueOf(logginIn).equals(arrangedForChoosing)) {
			return false;
		}
		arrangedForChoosing = logginIn;

		if (logginIn) {
			// Adding a component that already has a parent takes it out of that parent, so the
			// notice, logo and help button move here, not copy.
			versionMismatchBelow.add(versionMismatchPanel);
		} else {
			besideLogo.add(versionMismatchPanel, mismatchBesideLogo());
		}

		if (logginIn) {
			titleRow.add(logo, 0);
			header.add(titleRow, BorderLayout.NORTH);
		} else {
			// The title row goes first, so the logo is moved out of it and back to the header's
			// west side.
			header.remove(titleRow);
			header.add(logo, BorderLayout.WEST);
		}

		headingRow.setVisible(logginIn);
		(logginIn ? headingRow : statusRow).add(accountHelp);
		((GridBagLayout) besideLogo.getLayout()).setConstraints(accountSection, accountBesideLogo(logginIn));
		versionMismatchLayout.setAlignment(logginIn ? FlowLayout.CENTER : FlowLayout.LEADING);
		revalidate();
		return true;
	}

	/**
	 * Makes Return press the likely next step: Log In among the login options, Sign Up for a guest.
	 */
	private void suggestNextStep() {
		JRootPane rootPane = SwingUtilities.getRootPane(this);
		// There is no root pane until the panel is in a window; addNotify calls this again then.
		if (null == rootPane) {
			return;
		}
		JButton suggested = LOGIN_OPTIONS.equals(accountCard)
				? logInButton
				: (signUpButton.isVisible() ? signUpButton : null);
		// Only changed when it differs, so Return stays on the same button otherwise. With the
		// status card and no Sign Up, Return has no default button.
		if (rootPane.getDefaultButton() != suggested) {
			rootPane.setDefaultButton(suggested);
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The root pane exists now, so the default button can be set
		suggestNextStep();
	}

	/**
	 * Where the account section sits beside the logo: across the whole width, or at the top right.
	 */
	private static GridBagConstraints accountBesideLogo(boolean wholeWidth) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 1;
		constraints.anchor = wholeWidth ? GridBagConstraints.FIRST_LINE_START : GridBagConstraints.FIRST_LINE_END;
		constraints.fill = wholeWidth ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		// Spare width is shared by column weight, so with the notice at weight 1 beside it, the
		// status side gets about a thousandth of it and stays at the top right.
		constraints.weightx = wholeWidth ? 1 : 0.001;
		return constraints;
	}

	/** Where the mismatch notice sits beside the logo, at the top. */
	private static GridBagConstraints mismatchBesideLogo() {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.PAGE_START;
		constraints.weightx = 1;
		constraints.insets = new Insets(0, 8, 0, 8);
		return constraints;
	}

	private JComponent createNewModels() {
		JButton newBioModel = new JButton("BioModel", VCellIcons.makeIcon("/icons/biomodel.png"));
		newBioModel.setName("Welcome" + WelcomeWindowManager.NewModel.BIOMODEL.name());
		newBioModel.setToolTipText(WelcomeWindowManager.NewModel.BIOMODEL.label);
		newBioModel.addActionListener(e -> manager.newModel(WelcomeWindowManager.NewModel.BIOMODEL));

		JPopupMenu mathModels = new JPopupMenu();
		// Every new model kind with a MathModel document type gets an item; BioModel has its own
		// button.
		for (WelcomeWindowManager.NewModel newModel : WelcomeWindowManager.NewModel.values()) {
			if (VCDocument.VCDocumentType.MATHMODEL_DOC == newModel.documentType) {
				JMenuItem item = new JMenuItem(newModel.label);
				item.setName("Welcome" + newModel.name());
				item.addActionListener(e -> manager.newModel(newModel));
				mathModels.add(item);
			}
		}
		JButton newMathModel = new JButton("MathModel \u25be", VCellIcons.makeIcon("/icons/mathModel.png"));
		newMathModel.setName("WelcomeNewMathModel");
		newMathModel.setToolTipText("New MathModel: choose its kind");
		// The menu opens just below the button.
		newMathModel.addActionListener(e -> mathModels.show(newMathModel, 0, newMathModel.getHeight()));

		JButton importModel = new JButton("Import File", VCellIcons.makeIcon("/icons/File.gif"));
		importModel.setName("WelcomeImport");
		importModel.setToolTipText("<html>Opens a model from a file: VCML (.vcml), SBML (.sbml, .xml), COMBINE archive (.omex),"
				+ "<br>\nSED-ML (.sedml), BioNetGen (.bngl), Virtual FRAP (.vfrap) or SpringSaLaD (.ssld)</html>");
		importModel.addActionListener(e -> manager.importModel());

		JPanel buttons = new JPanel(new GridLayout(1, 0, 6, 0));
		buttons.setOpaque(false);
		buttons.add(newBioModel);
		buttons.add(newMathModel);
		buttons.add(importModel);
		JPanel row = new JPanel(new BorderLayout());
		row.setOpaque(false);
		row.add(section("Start a new Model", buttons), BorderLayout.CENTER);
		return row;
	}

	/**
	 * The Open existing Model section: the search row and the tabs of recent, database, BioModels
	 * Database and tutorial models. Hidden until there is a database to open from.
	 */
	private JComponent createModelTabs() {
		recentModels.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		modelTabs.setName("WelcomeModelTabs");
		modelTabs.addTab("Recent Models", recentModels);
		modelTabs.addTab("VCell Database", databaseModels);
		modelTabs.addTab("BMDB", null, bioModelsNetPanel,
				"The BioModels Database: EBI's curated models, to import");
		// The tutorials get a tab of their own; the database panel may retitle it
		JComponent tutorials = databaseModels.detachTutorials(title -> {
			// The tab is found by its old title before the new one is stored. If the tab is not
			// added yet, only the stored title changes, and the later addTab uses it.
			int tab = modelTabs.indexOfTab(tutorialsTabTitle);
			tutorialsTabTitle = title;
			if (tab >= 0) {
				modelTabs.setTitleAt(tab, title);
			}
		});
		modelTabs.addTab(tutorialsTabTitle, null, tutorials,
				"Models that VCell's tutorials use");
		searchOptions.setResetBelow(true);
		modelTabs.addChangeListener(e -> showFiltersForTab());
		showFiltersForTab();
		modelTabs.setPreferredSize(new Dimension(420, 380));
		// The BMDB tab is searched through this panel's field.
		bioModelsNetPanel.hideSearch(); // It is searched by this panel's field, so it needs none of its own

		searchField.setName("WelcomeSearch");
		searchField.setToolTipText("Finds models by name, owner or description, best matches first; Filters narrows the search");
		searchField.putClientProperty("JTextField.variant", "search");
		// One shot: each edit restarts the pause, and only its end runs the search.
		searchPause.setRepeats(false);
		// Search after a short pause in typing
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				searchPause.restart();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				searchPause.restart();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				searchPause.restart();
			}
		});
		// Escape clears the search
		searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clearSearch");
		searchField.getActionMap().put("clearSearch", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing the text fires the document listener, so the empty search runs after
				// the pause.
				searchField.setText("");
			}
		});

		filtersButton.setName("WelcomeFilters");
		filtersButton.setToolTipText("More ways to search: where to look, which models, and their order");
		filtersButton.addActionListener(e -> showSearchOptions(filtersButton.isSelected()));
		showFiltersChanged(SearchOptions.defaults());

		JButton explore = new JButton("Open Model Database Explorer");
		explore.setName("WelcomeModelExplorer");
		explore.setToolTipText("Opens the Model Explorer: the database's models in folders, with each one's details");
		explore.addActionListener(e -> manager.showModelExplorer(null));

		JPanel searchRow = new JPanel(new BorderLayout(6, 0));
		searchRow.setOpaque(false);
		searchRow.add(searchField, BorderLayout.CENTER);
		searchRow.add(filtersButton, BorderLayout.EAST);

		modelsArea.setOpaque(false);
		JPanel headingRow = new JPanel(new BorderLayout(6, 0));
		headingRow.setOpaque(false);
		JPanel headingAt = new JPanel(new GridBagLayout()); // Centers the heading vertically beside the button
		headingAt.setOpaque(false);
		headingAt.add(heading("Open existing Model"));
		headingRow.add(headingAt, BorderLayout.WEST);
		headingRow.add(explore, BorderLayout.EAST);

		JPanel openSection = new JPanel(new BorderLayout(0, 6));
		openSection.setOpaque(false);
		openSection.add(headingRow, BorderLayout.NORTH);
		openSection.add(searchRow, BorderLayout.CENTER);
		modelsArea.add(openSection, BorderLayout.NORTH);
		modelsArea.add(modelTabs, BorderLayout.CENTER);
		// Shown once there is a database to open from
		modelsArea.setVisible(false);
		return modelsArea;
	}

	/**
	 * Shows the search options in the header's place, or the header again. Showing them grows the
	 * window upward as needed; hiding them takes that growth back.
	 */
	private void showSearchOptions(boolean on) {
		if (on == (searchOptions.getParent() == headerArea)) {
			return;
		}
		// Set before the label is updated, so the arrow matches the new state.
		filtersButton.setSelected(on);
		Window window = SwingUtilities.getWindowAncestor(this);
		// How much taller the options are than the header they replace
		int rise = on ? Math.max(0, searchOptions.getPreferredSize().height - headerSection.getHeight()) : 0;
		headerArea.removeAll();
		headerArea.add(on ? searchOptions : headerSection, BorderLayout.CENTER);
		showFiltersChanged(searchOptions.getOptions());
		if (null != window && window.isShowing() && on && 0 != rise) {
			Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			// Grow upward, as far as the screen's top allows
			int top = Math.max(screenBounds.y, window.getY() - rise);
			optionsRise = window.getY() - top;
			int beforeWidth = window.getWidth();
			int beforeHeight = window.getHeight();
			window.setBounds(window.getX(), top, beforeWidth, beforeHeight + rise);
			fitToScreen(window);
			optionsGrowth = window.getHeight() - beforeHeight;
		} else if (null != window && window.isShowing() && !on && 0 != optionsGrowth) {
			// Take back only what showing the options added
			window.setBounds(window.getX(), window.getY() + optionsRise,
					window.getWidth(), window.getHeight() - optionsGrowth);
			optionsGrowth = 0;
			optionsRise = 0;
		}
		headerArea.revalidate();
		headerArea.repaint();
	}

	private void showFiltersForTab() {
		// Runs on every tab change and once at setup, so the note matches the first tab.
		boolean bioModelsDatabase = modelTabs.getSelectedComponent() == bioModelsNetPanel;
		// The search options do not apply to BMDB, so they say so there
		searchOptions.setNoteShown(bioModelsDatabase);
		searchOptions.setNoneApply(bioModelsDatabase
				? "Not for BMDB, which is searched by its models' names and IDs only"
				: null);
	}

	private void showFiltersChanged(SearchOptions options) {
		int moved = options.changedCount();
		filtersButton.setText("Filters" + (moved > 0 ? " (" + moved + ")" : "")
				+ (filtersButton.isSelected() ? " \u25be" : " \u25b4"));
	}

	/**
	 * A text field that shows a dimmed hint while it is empty.
	 */
	@SuppressWarnings("serial")
	static final class SearchField extends JTextField {

		private final String hint;

		SearchField(String hint) {
			this.hint = hint;
			// The hint doubles as the accessible name
			getAccessibleContext().setAccessibleName(hint);
		}

		@Override
		protected void paintComponent(Graphics g) {
			// The hint shows only while the field is empty
			if (!getText().isEmpty()) {
				super.paintComponent(g);
				return;
			}
			// The field paints its background first, then the hint over it.
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(VCellColors.getDimForeground());
			g2.setFont(getFont());
			Insets insets = getInsets();
			FontMetrics metrics = g2.getFontMetrics();
			// Centers the text's line height in the inner height. Example: insets of 3 top and
			// bottom, a height of 26, a line height of 16 and an ascent of 12 give a baseline of 3
			// + 2 + 12 = 17.
			int baseline = insets.top + (getHeight() - insets.top - insets.bottom
					- metrics.getHeight()) / 2 + metrics.getAscent();
			g2.drawString(hint, insets.left + 2, baseline);
			g2.dispose();
		}
	}

	private JComponent createFooter() {
		keepOpen.setName("WelcomeKeepOpen");
		keepOpen.setSelected(WelcomeWindowManager.isKeptOpen());
		// The choice is stored through the window manager as soon as it changes.
		keepOpen.addActionListener(e -> WelcomeWindowManager.setKeptOpen(keepOpen.isSelected()));
		JButton learn = new JButton("Learn VCell");
		learn.setName("WelcomeLearn");
		learn.setToolTipText("Opens VCell's help at its introduction");
		learn.addActionListener(e -> HelpViewer.showHelp("GeneralOverview"));
		// The Learn button sits at the right
		JPanel learnRow = new JPanel(new BorderLayout());
		learnRow.setOpaque(false);
		learnRow.add(learn, BorderLayout.EAST);
		JPanel footer = new JPanel(new BorderLayout(0, 6));
		footer.setOpaque(false);
		footer.add(keepOpen, BorderLayout.NORTH);
		footer.add(learnRow, BorderLayout.SOUTH);
		return footer;
	}

	private static JComponent section(String title, JComponent content) {
		JPanel section = new JPanel(new BorderLayout(0, 6));
		section.setOpaque(false);
		section.add(heading(title), BorderLayout.NORTH);
		section.add(content, BorderLayout.CENTER);
		return section;
	}

	private static JLabel heading(String text) {
		return GuiUtils.createBoldJLabel(text);
	}
}
