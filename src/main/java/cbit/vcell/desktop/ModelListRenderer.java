package cbit.vcell.desktop;

import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.client.laf.VCellFonts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.GroupAccessSome;
import org.calvotec.util.document.MathModelInfo;
import org.calvotec.util.document.PublicationInfo;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument.VCDocumentType;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;
import org.calvotec.util.gui.DefaultScrollTableCellRenderer;
import org.calvotec.util.gui.VCellIcons;

/**
 * A dense cell for the model list: a type icon, the model name, and one muted line of detail (type, owner,
 * date — with a mark when the model is shared with you). A long annotation goes into the tool tip instead,
 * wrapped so the tip does not stretch off to the right.
 */
final class ModelListRenderer extends JPanel implements ListCellRenderer<VCDocumentInfo> {

    /**
     * Only these three types have a name; getDocumentType never returns any other.
     */
    private static final Map<VCDocumentType, String> TYPE_NAMES = Map.of(
            VCDocumentType.BIOMODEL_DOC, "BioModel",
            VCDocumentType.MATHMODEL_DOC, "MathModel",
            VCDocumentType.GEOMETRY_DOC, "Geometry");

    /**
     * requireNonNull makes a missing icon resource fail when the class loads rather than leaving
     * blank cells.
     */
    private static final Map<VCDocumentType, Icon> TYPE_ICONS = Map.of(
            VCDocumentType.BIOMODEL_DOC, Objects.requireNonNull(VCellIcons.makeIcon("/icons/biomodel.png")),
            VCDocumentType.MATHMODEL_DOC, Objects.requireNonNull(VCellIcons.makeIcon("/icons/mathModel.png")),
            VCDocumentType.GEOMETRY_DOC, Objects.requireNonNull(VCellIcons.makeIcon("/images/geometry2_16x16.gif")));

    private static final Icon SHARED_ICON = Objects.requireNonNull(VCellIcons.makeIcon("/icons/aUsers.png"));

    /**
     * Maximum characters per tool tip line, counted before HTML escaping.
     */
    private static final int TOOL_TIP_LINE_LENGTH = 70;

    /** The details line starts at this indent, lining up under the model name (icon width + its gap). */
    private static final int DETAILS_INDENT = 22;
    /**
     * Pixels between the shared icon and the details text. This gap is also subtracted from the
     * indent.
     */
    private static final int SHARED_ICON_GAP = 6;

    private final boolean showOwner;
    private final Predicate<VCDocumentInfo> isShared;

    /**
     * With no query, rank never gives IN_DESCRIPTION, so no "in description" note appears.
     */
    private String searchText = "";
    private Set<SearchOptions.Field> searchFields = SearchOptions.defaults().getFields();

    private final JLabel name = new JLabel();
    private final JLabel details = new JLabel();

    ModelListRenderer(boolean showOwner) {
        // No model is marked shared.
        this(showOwner, info -> false);
    }

    /**
     * @param showOwner whether to name a model's owner on its details line
     * @param isShared marks which of the models are shared with you
     */
    ModelListRenderer(boolean showOwner, Predicate<VCDocumentInfo> isShared) {
        // Leaves a 1-pixel gap between the name line and the details line.
        super(new BorderLayout(0, 1));
        this.showOwner = showOwner;
        this.isShared = isShared;
        setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        add(name, BorderLayout.NORTH);
        add(details, BorderLayout.SOUTH);
        details.setIconTextGap(SHARED_ICON_GAP);
    }

    /**
     * The active query and which fields it searches, so a model whose description was its best match says so
     * on its details line.
     */
    void setSearch(String searchText, Set<SearchOptions.Field> fields) {
        // Null is stored as empty, which the search treats as no query.
        this.searchText = null == searchText ? "" : searchText;
        this.searchFields = fields;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends VCDocumentInfo> list, VCDocumentInfo value,
            int index, boolean isSelected, boolean cellHasFocus) {
        VCDocumentType type = getDocumentType(value);
        Version version = value.getVersion();

        name.setText(version.getName());
        name.setIcon(TYPE_ICONS.get(type));

        boolean shared = isShared.test(value);
        // Shared models always name their owner; others only when the list asks for owners.
        String owner = null == version.getOwner() ? ""
                : shared ? "  ·  Shared by " + version.getOwner().getName()
                        : showOwner ? "  ·  " + version.getOwner().getName() : "";
        // Say why the model is listed when only its description matched.
        String why = ModelSearch.IN_DESCRIPTION == ModelSearch.rank(value, searchText, searchFields)
                ? "  ·  in description" : "";
        // Produces a line like "BioModel  ·  in description  ·  Shared by NAME  ·  Yesterday, 3:05
        // PM". The save date must not be null here.
        details.setText(TYPE_NAMES.get(type) + why + owner + "  ·  " + describeDate(version.getDate()));
        // The shared mark shifts the line so its text still sits under the name.
        details.setIcon(shared ? SHARED_ICON : null);
        // Example: with an icon 16 pixels wide, 22 − 16 − 6 = 0, so the text still starts 22
        // pixels in, as on unshared rows.
        int indent = shared ? DETAILS_INDENT - SHARED_ICON.getIconWidth() - SHARED_ICON_GAP : DETAILS_INDENT;
        // Clamped at zero because a wider icon would make the indent negative.
        details.setBorder(BorderFactory.createEmptyBorder(0, Math.max(0, indent), 0, 0));

        name.setFont(VCellFonts.getFont(VCellFonts.Category.BODY));
        details.setFont(VCellFonts.getFont(VCellFonts.Category.CAPTION));

        // Odd rows (1, 3, 5, …) take the striped colour; selection overrides it below.
        Color background = 1 == index % 2 ? DefaultScrollTableCellRenderer.getEveryOtherRowColor(list.getBackground())
                : list.getBackground();
        setBackground(isSelected ? list.getSelectionBackground() : background);
        name.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        details.setForeground(isSelected ? list.getSelectionForeground() : VCellColors.getDimForeground());

        // JList shows the tool tip of the renderer for the cell under the mouse, so it is set for
        // every row.
        setToolTipText(toolTipFor(value));
        return this;
    }

    /**
     * Makes double-clicking a model open it. Only a click on an actual row counts, so a double-click beside the
     * models does nothing.
     */
    static void openOnDoubleClickOrEnter(JList<VCDocumentInfo> list, Runnable open) {
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Only a left-button double click counts; a triple click reports a count of 3 and
                // is ignored.
                if (2 != event.getClickCount() || !SwingUtilities.isLeftMouseButton(event)) {
                    return;
                }
                // locationToIndex returns the nearest row even for a point below the last one, so
                // the bounds check is what rules out empty space.
                int row = list.locationToIndex(event.getPoint());
                if (row >= 0 && list.getCellBounds(row, row).contains(event.getPoint())) {
                    open.run();
                }
            }
        });
        // Enter opens too, so a model list is drivable from the keyboard.
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openModel");
        list.getActionMap().put("openModel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                open.run();
            }
        });
    }

    /**
     * Shows the same menu for a model that's right-clicked or summoned from the keyboard (the context-menu key, or
     * shift+F10, at the selected model). The menu is built against the current selection.
     */
    static void showMenuOnRightClick(JList<VCDocumentInfo> list,
            Supplier<Function<VCDocumentInfo, JPopupMenu>> menuMaker) {
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // The popup trigger arrives on press on some platforms and on release on others,
                // so both are checked.
                maybeShow(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                maybeShow(event);
            }

            private void maybeShow(MouseEvent event) {
                if (!event.isPopupTrigger()) {
                    return;
                }
                int row = list.locationToIndex(event.getPoint());
                if (row >= 0 && list.getCellBounds(row, row).contains(event.getPoint())) {
                    // Selects the clicked row first, since the menu is built from the selection.
                    list.setSelectedIndex(row);
                    showMenu(list, menuMaker, event.getX(), event.getY());
                }
            }
        });
        AbstractAction showForSelected = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                int row = list.getSelectedIndex();
                // Without a selection the keys do nothing.
                if (row < 0) {
                    return;
                }
                Rectangle cell = list.getCellBounds(row, row);
                // Opens 12 pixels in from the row's left edge, halfway down it.
                showMenu(list, menuMaker, cell.x + 12, cell.y + cell.height / 2);
            }
        };
        // The context-menu key, and shift+F10 — the keyboard equivalents of the right-click.
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0), "showModelMenu");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK), "showModelMenu");
        list.getActionMap().put("showModelMenu", showForSelected);
    }

    private static void showMenu(JList<VCDocumentInfo> list,
            Supplier<Function<VCDocumentInfo, JPopupMenu>> menuMaker, int x, int y) {
        // The maker is fetched at show time, so it may differ between uses; a null maker shows no
        // menu.
        Function<VCDocumentInfo, JPopupMenu> maker = menuMaker.get();
        VCDocumentInfo model = list.getSelectedValue();
        if (null != maker && null != model) {
            maker.apply(model).show(list, x, y);
        }
    }

    static Icon iconFor(VCDocumentType type) {
        return TYPE_ICONS.get(type);
    }

    static String typeName(VCDocumentType type) {
        return TYPE_NAMES.get(type);
    }

    /**
     * Anything that is neither a BioModelInfo nor a MathModelInfo is taken to be a geometry.
     */
    static VCDocumentType getDocumentType(VCDocumentInfo info) {
        if (info instanceof BioModelInfo) {
            return VCDocumentType.BIOMODEL_DOC;
        } else if (info instanceof MathModelInfo) {
            return VCDocumentType.MATHMODEL_DOC;
        } else {
            return VCDocumentType.GEOMETRY_DOC;
        }
    }

    /**
     * Expects a non-null date. Today and yesterday are judged in the system time zone and keep the
     * time; older dates show the date only.
     */
    static String describeDate(Date date) {
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        if (day.equals(today)) {
            return "Today, " + time;
        } else if (day.equals(today.minusDays(1))) {
            return "Yesterday, " + time;
        } else {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        }
    }

    /**
     * The full description of a model as HTML for Swing: name, owner, date, permissions, version key, then the
     * (word-wrapped) annotation.
     */
    static String toolTipFor(VCDocumentInfo info) {
        Version version = info.getVersion();
        // Every piece of user text is escaped, since Swing renders the tip as HTML.
        StringBuilder tip = new StringBuilder("<html><b>").append(escape(version.getName())).append("</b>");
        if (null != version.getOwner()) {
            tip.append("<br>Owner: ").append(escape(version.getOwner().getName()));
        }
        if (null != version.getDate()) {
            tip.append("<br>Saved: ").append(DateFormat
                    .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(version.getDate()));
        }
        tip.append("<br>Permissions: ").append(escape(permissionsOf(info)));
        if (null != version.getVersionKey()) {
            tip.append("<br>VCell ID: ").append(escape(version.getVersionKey().toString()));
        }
        String annotation = version.getAnnot();
        // A null or blank annotation is left out.
        if (null != annotation && !annotation.isBlank()) {
            tip.append("<br><br>").append(wrapLines(annotation));
        }
        return tip.append("</html>").toString();
    }

    /**
     * How widely a model is shared, in plain words: Published or Curated for a model with publications,
     * otherwise Public, Private or whom it is shared with, followed by ", Archived" when archived.
     */
    static String permissionsOf(VCDocumentInfo info) {
        Version version = info.getVersion();
        GroupAccess groupAccess = version.getGroupAccess();
        // No group access at all counts as private.
        BigDecimal groupId = null == groupAccess ? GroupAccess.GROUPACCESS_NONE : groupAccess.getGroupid();
        // Worked out here but only added to the group-access wording, so a published or curated
        // model never says Archived.
        boolean archived = null != version.getFlag() && version.getFlag().compareEqual(VersionFlag.Archived);

        // A model with publications is described by its publication status rather than its group access.
        PublicationInfo[] publications = info.getPublicationInfos();
        // Any publication decides the wording: Published when so flagged, otherwise Curated,
        // whatever the group access.
        if (null != publications && 0 < publications.length) {
            return null != version.getFlag() && version.getFlag().compareEqual(VersionFlag.Published)
                    ? "Published" : "Curated";
        }

        String permissions;
        if (GroupAccess.GROUPACCESS_ALL.equals(groupId)) {
            permissions = "Public"; // readable by everyone
        } else if (GroupAccess.GROUPACCESS_NONE.equals(groupId)) {
            permissions = "Private"; // only its owner
        } else {
            permissions = sharedWith(groupAccess); // some users
        }
        return archived ? permissions + ", Archived" : permissions;
    }

    /** For a shared model, say with whom, when the members are known. */
    private static String sharedWith(GroupAccess groupAccess) {
        // Only GroupAccessSome with a member list names its members; an empty list still reads
        // just "Shared".
        if (groupAccess instanceof GroupAccessSome some && null != some.getNormalGroupMembers()) {
            StringJoiner names = new StringJoiner(", ", "Shared with ", "");
            names.setEmptyValue("Shared");
            for (User member : some.getNormalGroupMembers()) {
                names.add(member.getName());
            }
            return names.toString();
        }
        return "Shared";
    }

    /** Wraps a block of text for a tool tip, as a complete HTML snippet. */
    static String wrapForToolTip(String text) {
        return "<html>" + wrapLines(text) + "</html>";
    }

    /** Wraps a block of plain text for a tool tip, preserving its paragraphs. */
    private static String wrapLines(String text) {
        StringBuilder wrapped = new StringBuilder();
        // Stripped first so leading and trailing blank lines make no paragraphs; \R splits on any
        // line break, including CR LF.
        String[] paragraphs = text.strip().split("\\R");
        for (int paragraph = 0; paragraph < paragraphs.length; paragraph++) {
            if (paragraph > 0) {
                wrapped.append("<br>");
            }
            int line = 0;
            for (String word : paragraphs[paragraph].trim().split("\\s+")) {
                // An empty paragraph splits to a single empty string, skipped here, so a blank
                // inner line becomes a bare break.
                if (word.isEmpty()) {
                    continue;
                }
                // Breaks before a word that would push the line past 70. At 65 characters a
                // 5-letter word needs 65 + 1 + 5 = 71, so it starts a new line. A word longer than
                // 70 is never split and sits alone.
                if (line > 0 && line + 1 + word.length() > TOOL_TIP_LINE_LENGTH) {
                    wrapped.append("<br>");
                    line = 0;
                } else if (line > 0) {
                    wrapped.append(' ');
                    line++;
                }
                // Escaped after its length is counted, so entities do not shorten the line.
                wrapped.append(escape(word));
                line += word.length();
            }
        }
        return wrapped.toString();
    }

    private static String escape(String plain) {
        // & is replaced first so the & inside the &lt; and &gt; added after it is not escaped
        // again. Null becomes empty.
        return null == plain ? "" : plain.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
