/*
 * Chooses the icon, text, tool tip and font for each node of the model explorer tree, using the
 * node's user object to decide how to draw it. Folder, owner and version icons are loaded once
 * into static fields and shared by every cell. The type icons, tool tips and permission wording
 * come from ModelListRenderer. Calling setComparing before a repaint makes the matching model row
 * and version row render in bold.
 */
package cbit.vcell.desktop;

import cbit.vcell.client.desktop.biomodel.BioModelsNetModelInfo;

import java.awt.Component;
import java.awt.Font;
import java.text.DateFormat;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.Version;
import org.calvotec.util.gui.VCellIcons;

/**
 * Renders a {@link cbit.vcell.desktop.ModelExplorerTree} node: folders, owners, publications, models, the saved
 * versions beneath a model and BioModels.net entries. The model or version being compared is shown in bold.
 */
public class ModelExplorerTreeRenderer extends DefaultTreeCellRenderer {

    /**
     * Filled once in the static block below; a section with no entry yields null, and
     * setIcon(null) simply draws no icon.
     */
    private static final Map<ModelExplorerTree.Section, Icon> FOLDER_ICONS = new EnumMap<>(ModelExplorerTree.Section.class);
    private static final Icon OWNER_ICON = VCellIcons.makeIcon("/icons/userFolder.png");
    private static final Icon PUBLICATION_ICON = VCellIcons.makeIcon("/icons/publishedPublication.png");
    private static final Icon VERSION_ICON = VCellIcons.makeIcon("/icons/calendar.png");

    static {
        // These two icons are each loaded once and reused for several sections.
        Icon classic = VCellIcons.makeIcon("/images/closedFolder_16x16.gif");
        Icon publicFolder = VCellIcons.makeIcon("/icons/publicFolder2.png");
        FOLDER_ICONS.put(ModelExplorerTree.Section.MY_MODELS, VCellIcons.makeIcon("/icons/selfFolder.png"));
        FOLDER_ICONS.put(ModelExplorerTree.Section.SHARED, VCellIcons.makeIcon("/icons/sharedFolder2.png"));
        FOLDER_ICONS.put(ModelExplorerTree.Section.PUBLIC, publicFolder);
        FOLDER_ICONS.put(ModelExplorerTree.Section.PUBLISHED, VCellIcons.makeIcon("/icons/publishedFolder.png"));
        FOLDER_ICONS.put(ModelExplorerTree.Section.CURATED, VCellIcons.makeIcon("/icons/curatedFolder.png"));
        FOLDER_ICONS.put(ModelExplorerTree.Section.MODEL_BRICKS, VCellIcons.makeIcon("/icons/bricksFolder.png"));
        FOLDER_ICONS.put(ModelExplorerTree.Section.UNCURATED, VCellIcons.makeIcon("/icons/publicFolder.png"));
        FOLDER_ICONS.put(ModelExplorerTree.Section.TUTORIALS, classic);
        FOLDER_ICONS.put(ModelExplorerTree.Section.GEOMETRIES, classic);
        FOLDER_ICONS.put(ModelExplorerTree.Section.MY_GEOMETRIES, VCellIcons.makeIcon("/icons/selfFolder.png"));
        FOLDER_ICONS.put(ModelExplorerTree.Section.SHARED_GEOMETRIES, VCellIcons.makeIcon("/icons/sharedFolder2.png"));
        FOLDER_ICONS.put(ModelExplorerTree.Section.PUBLIC_GEOMETRIES, publicFolder);
        FOLDER_ICONS.put(ModelExplorerTree.Section.BIOMODELS_DATABASE, VCellIcons.makeIcon("/icons/database.png"));
    }

    /**
     * Null means nothing is being compared, so no row is drawn bold.
     */
    private VCDocumentInfo comparing = null;

    /** Marks the model that is currently being compared (shown in bold). */
    public void setComparing(VCDocumentInfo comparing) {
        this.comparing = comparing;
    }

    /** The icon the explorer uses for the given folder section. */
    public static Icon folderIcon(ModelExplorerTree.Section section) {
        // Returns null for a section that has no icon, as the lookup at the top of the renderer
        // does.
        return FOLDER_ICONS.get(section);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean focused) {
        // Super sets the default text, colors and icon; the branches below only override what they
        // need.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focused);
        // Tree nodes wrap the real object, but a bare value is handled too.
        Object object = value instanceof DefaultMutableTreeNode node ? node.getUserObject() : value;

        // One component is reused for every cell, so the tool tip and font are reset here;
        // otherwise a previous row's bold or tip would carry over.
        setToolTipText(null);
        setFont(tree.getFont());
        if (object instanceof ModelExplorerTree.Folder folder) {
            setIcon(FOLDER_ICONS.get(folder.getSection()));
        } else if (object instanceof ModelExplorerTree.Owner) {
            setIcon(OWNER_ICON);
        } else if (object instanceof ModelExplorerTree.Publication publication) {
            setIcon(PUBLICATION_ICON);
            setToolTipText(ModelListRenderer.wrapForToolTip(ModelExplorerTree.describe(publication.info())));
        } else if (object instanceof ModelExplorerTree.Model model) {
            setIcon(ModelListRenderer.iconFor(ModelListRenderer.getDocumentType(model.latest())));
            setToolTipText(ModelListRenderer.toolTipFor(model.latest()));
            // The model row turns bold when the compared document is its latest save or any older
            // version, so an older comparison still shows at the model level.
            if (isComparing(model.latest()) || model.versions().stream().anyMatch(this::isComparing)) {
                markComparing(true);
            }
        } else if (object instanceof VCDocumentInfo info) {
            Version version = info.getVersion();
            setIcon(VERSION_ICON);
            // A version row shows its saved date and time, then its permissions, for example
            // "date, time  —  Public". It falls back to the version name only when no date is
            // recorded.
            setText(null == version.getDate() ? version.getName() :
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(version.getDate())
                            + "  —  " + ModelListRenderer.permissionsOf(info));
            setToolTipText(ModelListRenderer.toolTipFor(info));
            if (isComparing(info)) {
                // No suffix here, because the version text is the date line; bold alone marks it.
                markComparing(false);
            }
        } else if (object instanceof BioModelsNetModelInfo bioModel) {
            setIcon(ModelListRenderer.iconFor(VCDocument.VCDocumentType.BIOMODEL_DOC));
            setText(bioModel.getName());
            setToolTipText(bioModel.getId() + (bioModel.isSupported() ? "" : ": VCell can't import this model"));
            // A selected row keeps the selection foreground, so an unsupported model stays
            // readable while selected.
            if (!bioModel.isSupported() && !selected) {
                setForeground(UIManager.getColor("Label.disabledForeground"));
            }
        }
        return this;
    }

    private boolean isComparing(VCDocumentInfo info) {
        // The class check stops a BioModel and a MathModel that share a version key from matching
        // each other.
        return null != comparing && comparing.getClass() == info.getClass()
                && comparing.getVersion().getVersionKey().equals(info.getVersion().getVersionKey());
    }

    private void markComparing(boolean saySo) {
        // The font was reset to the tree font above, so deriving bold from it never stacks across
        // repaints.
        setFont(getFont().deriveFont(Font.BOLD));
        if (saySo) {
            // Appends to the text that super or the branch above has already set.
            setText(getText() + "   — comparing");
        }
    }

}
