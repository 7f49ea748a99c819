package org.calvotec.documentation;

import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.client.laf.VCellFonts;

import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.util.ast.Node;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.util.gui.VCellIcons;

/**
 * One tab of the help viewer, showing the contents, a page or a help problem, with its own back
 * and forward history.
 *
 * The tab holds two cards: the page pane, for pages and the contents, and a view of one problem.
 */
final class HelpTab extends JPanel {

    private static final Logger LG= LogManager.getLogger(HelpTab.class);

    private static final String PAGE_CARD= "page";
    private static final String PROBLEM_CARD= "problem";

    /** The most characters of a title a tab shows. */
    private static final int MAX_TITLE_LENGTH= 28;

    private final HelpViewer viewer;

    /** What a tab shows, or showed: the contents, a page at an optional fragment, or a problem. */
    record Location(String pagePath, String fragment, HelpProblem problem, String problemScope) {
        static Location contents() {
            return new Location(null, null, null, null);
        }
        /**
         * A null page falls back to the contents.
         */
        static Location page(HelpPage page, String fragment) {
            return page == null ? contents() : new Location(page.path(), fragment, null, null);
        }
        static Location problem(HelpProblem problem, String scope) {
            return new Location(null, null, problem, scope);
        }
    }

    private final CardLayout cards= new CardLayout();
    final JEditorPane pagePane= new JEditorPane();
    private final JScrollPane pageScrollPane= new JScrollPane(pagePane);
    private final ProblemView problemView= new ProblemView();

    /** The pages and the problems this tab opened, in the order they were reached. */
    private final List<Location> history= new ArrayList<>();
    private int historyIndex= -1;
    private HelpPage currentPage= null;
    private boolean contentsShown= false;
    private List<String> highlightTerms= List.of();

    HelpTab(HelpViewer viewer) {
        this.viewer= viewer;
        setLayout(cards);
        setName("HelpTab");

        pagePane.setName("HelpPage");
        pagePane.setEditable(false);
        pagePane.setEditorKit(new HelpViewer.SafeHtmlEditorKit());
        // Lets the rendered HTML take the pane's font and colours where it sets none.
        pagePane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pagePane.getAccessibleContext().setAccessibleName("Help page");
        // The menu key with T is the window's New Tab, not the pane's own move to the next link.
        pagePane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_T, HelpViewer.menuMask()), "none");
        pagePane.addHyperlinkListener(e -> {
            if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
                return;
            }
            InputEvent input= e.getInputEvent();
            // A link clicked with the viewer's menu modifier held opens in a new tab.
            boolean newTab= input != null && (input.getModifiersEx() & HelpViewer.menuMask()) != 0;
            viewer.followLink(this, e.getDescription(), newTab);
        });
        // One wheel click scrolls too little to notice over a long page.
        pageScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(pageScrollPane, PAGE_CARD);
        add(problemView, PROBLEM_CARD);
    }

    /**
     * Opens a location, adding it to the history unless it is the one shown, and highlights the
     * given terms.
     */
    void open(Location location, List<String> terms) {
        // Record equality compares all four parts, so the same page at another fragment counts as
        // a new place.
        boolean sameAsCurrent= historyIndex >= 0 && history.get(historyIndex).equals(location);
        if (!sameAsCurrent) {
            // Opening somewhere new drops the forward history, like a browser.
            while (history.size() > historyIndex + 1) {
                history.remove(history.size() - 1);
            }
            history.add(location);
            historyIndex= history.size() - 1;
        }
        highlightTerms= terms;
        display(history.get(historyIndex), false);
    }

    void goBack() {
        if (!canGoBack()) {
            return;
        }
        historyIndex--;
        // Search highlights belong to the open that set them, so moving through history drops
        // them.
        highlightTerms= List.of();
        display(history.get(historyIndex), false);
    }

    void goForward() {
        if (!canGoForward()) {
            return;
        }
        historyIndex++;
        highlightTerms= List.of();
        display(history.get(historyIndex), false);
    }

    boolean canGoBack() {
        return historyIndex > 0;
    }

    boolean canGoForward() {
        return historyIndex < history.size() - 1;
    }

    /** What the tab shows. */
    Location place() {
        return historyIndex < 0 ? Location.contents() : history.get(historyIndex);
    }

    /** The page the tab shows, or null when it shows none. */
    HelpPage currentPage() {
        return currentPage;
    }

    boolean showsContents() {
        return contentsShown;
    }

    /** The problem the tab shows, or null when it does not show one. */
    HelpProblem problem() {
        return place().problem();
    }

    /** Removes the search highlights. */
    void clearHighlights() {
        if (highlightTerms.isEmpty()) {
            return;
        }
        highlightTerms= List.of();
        highlightTerms();
    }

    /**
     * Shows the current location again, rendering it anew, and keeps where it was scrolled when
     * {@code keepScroll} is set.
     */
    void reload(boolean keepScroll) {
        // The scroll position is read before display replaces the document.
        int scrollPosition= pageScrollPane.getVerticalScrollBar().getValue();
        // Clearing both fields makes display treat the place as not yet shown, so it renders
        // again.
        currentPage= null;
        contentsShown= false;
        display(place(), true);
        if (keepScroll && problem() == null) {
            // Restored once the new document has been laid out.
            SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> pageScrollPane.getVerticalScrollBar().setValue(scrollPosition)));
        }
    }

    /** Renders the shown page or contents again, without touching the history. */
    void rerender() {
        if (problem() != null) {
            return; // a problem's text is no markdown, there is nothing to render
        }
        if (contentsShown) {
            loadContents();
            return;
        }
        if (currentPage == null) {
            return; // nothing to render
        }
        loadDocument(currentPage);
        highlightTerms(); // a document is built fresh, its highlights are gone
    }

    /** Updates the shown problem's status when the reported problems change. */
    void problemsChanged(List<HelpProblem> problems) {
        HelpProblem problem= problem();
        if (problem != null) {
            problemView.show(problem, problems.contains(problem));
        }
    }

    /**
     * Shows what the location names; a page or the contents is only rendered again when it is not
     * what the pane already shows.
     */
    private void display(Location location, boolean reloading) {
        if (location.problem() != null) {
            currentPage= null;
            contentsShown= false;
            problemView.show(location.problem(), viewer.isReported(location.problem()));
            cards.show(this, PROBLEM_CARD);
            viewer.tabShown(this);
            return;
        }
        // A path the book no longer has shows the contents instead.
        HelpPage page= location.pagePath() == null ? null : viewer.book().getPageByPath(location.pagePath());
        // The contents or an already shown page is not rendered again. The highlights below are
        // still redone, because the terms may have changed.
        if (page == null && !contentsShown) {
            currentPage= null;
            contentsShown= true;
            loadContents();
        } else if (page != null && (page != currentPage || contentsShown)) {
            currentPage= page;
            contentsShown= false;
            loadDocument(page);
        }
        cards.show(this, PAGE_CARD);
        highlightTerms();
        viewer.tabShown(this);
        // A reload restores its own scroll position, so no fragment scroll is queued.
        if (reloading) {
            return;
        }
        String fragment= location.fragment();
        // Scrolling is deferred until the pane has taken in the new document.
        SwingUtilities.invokeLater(() -> scrollTo(fragment));
    }

    /** What the tab is called, at most {@link #MAX_TITLE_LENGTH} characters, the rest elided. */
    String title() {
        String full= fullTitle();
        // A 40-character title shows its first 27 characters plus the ellipsis, 28 in all.
        return full.length() <= MAX_TITLE_LENGTH ? full : full.substring(0, MAX_TITLE_LENGTH - 1) + "\u2026";
    }

    /** The untruncated title, for tool tips. */
    String fullTitle() {
        HelpProblem problem= problem();
        if (problem != null) {
            return problem.kind().label();
        }
        return currentPage == null ? "Contents" : currentPage.title();
    }

    /** The tab's icon, or null when it has none: a problem earns one, a page does not. */
    Icon icon() {
        HelpProblem problem= problem();
        if (problem == null) {
            return null;
        }
        return problem.isWarning() ? VCellIcons.issueWarningIcon : VCellIcons.issueErrorIcon;
    }

    private void loadContents() {
        try {
            // The contents is keyed as toc.md and has no images.
            pagePane.setDocument(viewer.newDocument(pagePane, "toc.md", viewer.renderer().renderContents(),
                    new Hashtable<>()));
            pagePane.getAccessibleContext().setAccessibleDescription("Help contents");
        } catch (IOException | BadLocationException e) {
            LG.error("help contents could not be shown", e);
            pagePane.setText("<html><body><p>The help contents could not be shown.</p></body></html>");
        }
    }

    private void loadDocument(HelpPage page) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            HelpRenderer.RenderedPage rendered= viewer.renderer().renderPage(page);
            pagePane.setDocument(viewer.newDocument(pagePane, page.path(), rendered.html(), viewer.decodeImages(rendered)));
            pagePane.getAccessibleContext().setAccessibleDescription(page.title());
        } catch (IOException | BadLocationException e) {
            LG.error("help page " + page.path() + " could not be shown", e);
            pagePane.setText("<html><body><p>This help page could not be shown.</p></body></html>");
        } finally {
            // The wait cursor is reset even when rendering fails.
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /** Marks where the last search terms occur, and removes the marks of the previous page. */
    private void highlightTerms() {
        Highlighter highlighter= pagePane.getHighlighter();
        highlighter.removeAllHighlights();
        if (highlightTerms.isEmpty()) {
            return;
        }
        Highlighter.HighlightPainter painter= new DefaultHighlighter.DefaultHighlightPainter(
                VCellColors.getMatchHighlightBackground());
        try {
            // The text is lower-cased, so terms only match when they are lower case as given.
            String text= pagePane.getDocument().getText(0, pagePane.getDocument().getLength()).toLowerCase(Locale.ROOT);
            for (String term : highlightTerms) {
                // The next search starts after the end of the match, so overlapping matches are
                // marked once: "aa" in "aaa" gives one mark.
                for (int index= text.indexOf(term); index >= 0; index= text.indexOf(term, index + term.length())) {
                    highlighter.addHighlight(index, index + term.length(), painter);
                }
            }
        } catch (BadLocationException e) {
            LG.warn("could not highlight search terms", e);
        }
    }

    private void scrollTo(String fragment) {
        if (fragment != null) {
            pagePane.scrollToReference(fragment);
            return;
        }
        Highlighter.Highlight[] highlights= pagePane.getHighlighter().getHighlights();
        // Scrolls to the first highlight, or to the top when there is none.
        int offset= highlights.length > 0 ? highlights[0].getStartOffset() : 0;
        try {
            java.awt.geom.Rectangle2D view= pagePane.modelToView2D(offset);
            // Before the pane is laid out there may be no position for the offset, so it goes to
            // the top.
            if (view == null) {
                pagePane.scrollRectToVisible(new java.awt.Rectangle(0, 0, 1, 1));
                return;
            }
            java.awt.Rectangle area= view.getBounds();
            // This leaves 40 pixels of context above the match and asks for a full viewport below
            // it, so the match lands near the top.
            area.y= Math.max(0, area.y - 40);
            area.height= pageScrollPane.getViewport().getHeight();
            pagePane.scrollRectToVisible(offset == 0 ? new java.awt.Rectangle(0, 0, 1, 1) : area);
        } catch (BadLocationException e) {
            pagePane.scrollRectToVisible(new java.awt.Rectangle(0, 0, 1, 1));
        }
    }

    /** Opens the place the shown problem points at, when it has one. */
    void goToProblem() {
        Location target= problemTarget(problem());
        if (target != null) {
            open(target, List.of());
        }
    }

    /**
     * The help location a problem points at: its page at the last heading at or above the problem's
     * line, the contents for the table of contents, null when the file is not a page of the help.
     */
    Location problemTarget(HelpProblem problem) {
        if (problem == null) {
            return null;
        }
        // Problems in toc.md are shown on the contents rather than on a page.
        if (problem.path().equals("toc.md")) {
            return Location.contents();
        }
        HelpPage page= viewer.book().getPageByPath(problem.path());
        if (page == null) {
            return null;
        }
        String fragment= null;
        for (Node node : page.document().getDescendants()) {
            // Heading line numbers count from zero and problem lines from one. A heading on the
            // first line (0) matches a problem on line 1.
            if (node instanceof Heading heading && heading.getLineNumber() + 1 <= problem.line()) {
                String id= viewer.book().resolveHeadingId(page, heading.getText().toString());
                // A heading without an id leaves the previous heading's id in place.
                if (id != null) {
                    fragment= id;
                }
            }
        }
        return Location.page(page, fragment);
    }

    /** Shows one problem as plain text, with a button to go to it. */
    private final class ProblemView extends JPanel {

        private final JLabel heading= plainLabel();
        private final JLabel severity= plainLabel();
        private final JTextArea where= textArea("Where the problem is");
        private final JTextArea message= textArea("The problem");
        private final JLabel status= plainLabel();
        private final JButton goToButton= new JButton("Go to Problem");

        private ProblemView() {
            super(new BorderLayout());
            setName("HelpProblemView");
            setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
            VCellFonts.setCategory(heading, VCellFonts.Category.TITLE);
            heading.setIconTextGap(8);
            goToButton.setName("HelpGoToProblem");
            goToButton.addActionListener(e -> goToProblem());
            status.setForeground(VCellColors.getWarningForeground());

            JPanel column= new JPanel();
            column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
            for (Component part : List.of(
                    heading, Box.createVerticalStrut(4),
                    severity, Box.createVerticalStrut(12),
                    caption("Where"), where, Box.createVerticalStrut(10),
                    caption("Problem"), message, Box.createVerticalStrut(10),
                    status, Box.createVerticalStrut(12), goToButton)) {
                ((JComponent) part).setAlignmentX(Component.LEFT_ALIGNMENT);
                column.add(part);
            }
            add(column, BorderLayout.NORTH);
        }

        private void show(HelpProblem problem, boolean stillReported) {
            heading.setIcon(problem.isWarning() ? VCellIcons.issueWarningIcon : VCellIcons.issueErrorIcon);
            heading.setText(problem.kind().label());
            severity.setText(problem.isWarning()
                    ? "Warning: worth tidying; it fails nothing."
                    : "Error: the help shows this wrongly, and it fails the help's checks.");
            where.setText(problem.location());
            String text= problem.message();
            // The message is capitalised for display. An empty message stays empty.
            message.setText(text.isEmpty() ? "" : Character.toUpperCase(text.charAt(0)) + text.substring(1));
            status.setText(stillReported ? "" : "No longer reported: fixed, or the file changed since.");
            status.setVisible(!stillReported);
            boolean canGo= problemTarget(problem) != null;
            goToButton.setEnabled(canGo);
            goToButton.setToolTipText(canGo ? "Open the page, at the section with the problem"
                    : "This problem isn't on a page");
        }
    }

    private static JLabel plainLabel() {
        JLabel label= new JLabel();
        // With html.disable set, text that starts with <html> is shown as typed, not rendered.
        label.putClientProperty("html.disable", Boolean.TRUE);
        return label;
    }

    private static JLabel caption(String text) {
        JLabel label= plainLabel();
        label.setText(text);
        label.setForeground(VCellColors.getDimForeground());
        return label;
    }

    private static JTextArea textArea(String accessibleName) {
        JTextArea area= new JTextArea();
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        area.setFont(UIManager.getFont("Label.font"));
        area.getAccessibleContext().setAccessibleName(accessibleName);
        return area;
    }
}
