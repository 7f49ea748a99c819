package cbit.vcell.desktop;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.client.laf.VCellColors;
import cbit.vcell.client.laf.VCellFonts;
import cbit.vcell.clientdb.DocumentManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.Version;
import org.calvotec.util.gui.VCellIcons;

/**
 * The <em>Database File Info</em> of the currently open bioModel, shown with a
 * {@link BioModelMetaDataPanel}.
 *
 * <p>The data always describes the model's <em>last save</em>: when the open model has
 * changed since, a caution banner says so. Not-saved-yet and couldn't-be-loaded states are
 * spelled out in an inline banner (alert level) instead of a dialog.
 */
public class OpenBioModelDatabaseInfoPanel extends JPanel {
	private static final Logger lg = LogManager.getLogger(OpenBioModelDatabaseInfoPanel.class);

	/** Severity of a notice, for colors and selecting the matching VCell icon. */
	enum NoticeLevel { ALERT, CAUTION }

	private final NoticeBanner notice = new NoticeBanner();
	private final BioModelMetaDataPanel contentsPanel = new BioModelMetaDataPanel();

	private BioModel bioModel = null;
	private DocumentManager documentManager = null;

	// Generation ids so a worker that finishes after #setBioModel has moved on can be dropped.
	private int lookupGeneration = 0;
	private int changeCheckGeneration = 0;

	public OpenBioModelDatabaseInfoPanel() {
		super(new BorderLayout(0, 6));
		setName("OpenBioModelDatabaseInfoPanel");
		add(notice, BorderLayout.NORTH);
		add(contentsPanel, BorderLayout.CENTER);

		// Re-check for unsaved changes whenever the panel becomes visible.
		addHierarchyListener(
				e -> {
					if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
						// re-show isChanged notice
						if (!isUnsaved()) {
							// Only reached for a saved model, so bioModel and its version are
							// non-null here. The comparison repeats each time the panel is shown,
							// because the model may have been edited while it was hidden.
							checkForChanges(bioModel.getVersion());
						}
					}
				});
	}
	
	public void setDocumentManager(DocumentManager documentManager) {
		this.documentManager = documentManager;
	}
	
	/** An unsaved model has no database record yet, so there is nothing for this panel to show. */
	public boolean isUnsaved() {
		return bioModel==null || bioModel.getVersion() == null;
	}

	public void setBioModel(BioModel bioModel) {
		this.bioModel = bioModel;
		lookupGeneration++;    // so that in-flight lookups know to abort
		// Stale contents must not flash while the next lookup runs.
		contentsPanel.setBioModelInfo(null);
		// The contents panel shows only for a saved model; otherwise the banner alone explains
		// why.
		contentsPanel.setVisible(!isUnsaved());
		
		if (isUnsaved()) {
			notice.display(NoticeLevel.ALERT,
					"Not saved to the VCell database yet",
					"This model has no database record, so there is no Database File Info to show. " +
					"Save it (File \u2192 Save) to create one.");
		}else {
			Version version = this.bioModel.getVersion();
			// Hides the previous model's banner until this model's change check reports.
			notice.setVisible(false);
			lookUpBioModelInfo(version);
			checkForChanges(version);
		}
	}
	
	private void checkForChanges(Version version) {
		if (documentManager == null) {
			return;
		}
		// Every check bumps the generation, so a re-check started when the panel is shown
		// supersedes one still running.
		int generation = ++changeCheckGeneration;
		// The manager and model are copied into locals so the background thread never reads fields
		// that setBioModel may reassign meanwhile.
		DocumentManager manager = documentManager;
		BioModel model = bioModel;
		new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				return manager.isChanged(model);
			}

			@Override
			protected void done() {
				// The model check is needed as well as the generation check. Switching to an
				// unsaved model runs no new check and so leaves changeCheckGeneration unchanged;
				// without comparing models, the old model's result would still show.
				if (generation != changeCheckGeneration || model != bioModel) {
					return;
				}
				boolean changed;
				try {
					changed = get();
				} catch (InterruptedException | ExecutionException e) {
					// "Couldn't find out" must read as "possibly changed": better a false alarm
					// than claiming an in-memory model matches the database when it doesn't.
					lg.warn("Couldn't compare the open model with its last save", e);
					// Forcing true shows the caution banner when the comparison itself failed.
					changed = true;
				}
				showChanged(changed, version);
			}
		}.execute();
	}

	private void showChanged(boolean changed, Version version) {
		// A failed lookup hid the contents, and its alert stays in place of this banner.
		if(!contentsPanel.isVisible()) {
			return;
		}
		if(!changed) {
			notice.setVisible(false);
			return;
		}
		
		notice.display(NoticeLevel.CAUTION,
				"Changed since its last save (saved " + describeSave(version) + ")",
				"This is the record of that save: the changes made since aren't reflected here. " +
				"Save the model to update it.");
	}

	/** The date of the save, as described by {@link ModelListRenderer#describeDate}. */
	private static String describeSave(Version version) {
		// A version without a date still gets a readable headline rather than failing.
		if(version.getDate() == null) {
			return "an unknown date";
		}
		return ModelListRenderer.describeDate(version.getDate());
	}

	/** One database round trip, off the EDT. */
	private void lookUpBioModelInfo(Version version) {
		if (documentManager == null) {
			return;
		}
		// Read, not incremented: setBioModel has already bumped lookupGeneration for this lookup.
		int generation = lookupGeneration;
		DocumentManager manager = documentManager;
		new SwingWorker<BioModelInfo, Void>() {
			@Override
			protected BioModelInfo doInBackground() throws Exception {
				return manager.getBioModelInfo(version.getVersionKey());
			}

			@Override
			protected void done() {
				if (generation != lookupGeneration) {
					return;
				}
				// done() runs on the EDT after the worker finishes, so get() inside
				// showLookupResult returns without blocking.
				showLookupResult(this);
			}
		}.execute();
	}

	private void showLookupResult(SwingWorker<BioModelInfo, Void> lookup) {
		BioModelInfo bioModelInfo;
		try {
			bioModelInfo = lookup.get();
		} catch (InterruptedException | ExecutionException e) {
			lg.warn("Couldn't load the Database File Info of the open model", e);
			bioModelInfo = null;
		}
		if (bioModelInfo != null) {
			contentsPanel.setBioModelInfo(bioModelInfo);
			return;
		}
		// A failed or empty lookup hides the contents and replaces any banner with the alert.
		contentsPanel.setVisible(false);
		notice.display(NoticeLevel.ALERT,
				"Couldn't load this model's database record",
				"The VCell database didn't return it. Check your connection, or whether the " +
				"saved model has been deleted.");
	}

	/**
	 * A severity-colored banner: a level-matched VCell icon beside bold headline plus detail
	 * line. Colors follow the Look & Feel ({@link VCellColors}).
	 */
	static class NoticeBanner extends JPanel {

		private final JLabel iconLabel = new JLabel();
		private final JLabel headlineLabel = new JLabel();
		private final JLabel detailLabel = new JLabel();

		/**
		 * The constructor's applyColors needs a level before the first display, so the banner
		 * starts in the caution style.
		 */
		private NoticeLevel level = NoticeLevel.CAUTION;

		NoticeBanner() {
			super(new BorderLayout(10, 2));
			setName("DatabaseInfoNotice");
			// Keep the icon at the top beside the wrapping text.
			iconLabel.setVerticalAlignment(SwingConstants.TOP);
			JPanel text = new JPanel(new BorderLayout(0, 2));
			text.setOpaque(false);
			text.add(headlineLabel, BorderLayout.NORTH);
			text.add(detailLabel, BorderLayout.CENTER);
			add(iconLabel, BorderLayout.WEST);
			add(text, BorderLayout.CENTER);
			applyColors();
		}

		void display(NoticeLevel level, String headline, String detail) {
			this.level = level;
			headlineLabel.setText(headline);
			// HTML lets the detail line wrap.
			detailLabel.setText("<html>" + detail + "</html>");
			// One plain sentence for assistive technologies, without the HTML markup.
			getAccessibleContext().setAccessibleName(headline + ". " + detail);
			applyColors();
			setVisible(true);
		}

		@Override
		public void updateUI() {
			super.updateUI();
			// Re-apply theme colors after a L&F change; the labels don't exist yet during construction.
			if (headlineLabel != null) {
				applyColors();
			}
		}

		private void applyColors() {
			boolean alert = level == NoticeLevel.ALERT;
			Color accent = alert ? VCellColors.getErrorForeground() : VCellColors.getWarningForeground();
			Color band = alert ? VCellColors.getErrorBackground() : VCellColors.getThemedBackground(new Color(0xFFE08A));
			Icon icon = alert ? VCellIcons.getErrorIcon() : VCellIcons.getWarningIcon();
			setOpaque(true);
			setBackground(band);
			// The outer matte border draws a 5-pixel accent stripe on the left edge only. The
			// inner empty border pads the text away from the stripe and the edges.
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 5, 0, 0, accent),
					BorderFactory.createEmptyBorder(8, 10, 8, 10)));
			iconLabel.setIcon(icon);
			VCellFonts.setStyle(headlineLabel, Font.BOLD);
			headlineLabel.setForeground(accent);
		}
	}
}
