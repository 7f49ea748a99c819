package cbit.vcell.client.desktop;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.GroupAccessSome;
import org.calvotec.util.document.User;

/**
 * Edits who may read a saved document: only its owner (private), everyone (public), or the users named in a list.
 * The dialog holding the editor takes its confirm and cancel buttons from
 * {@link #regenerateParentConfirmChangesJButton()} and {@link #regenerateParentCancelChangesJButton()}; the editor
 * changes nothing itself, its caller applies {@link #getGroupAccess()} once the user confirms.
 */
public class ACLEditor extends JPanel {
	private final boolean editable;
	private final JRadioButton privateButton = new JRadioButton("Private: only you");
	private final JRadioButton publicButton = new JRadioButton("Public: everyone");
	private final JRadioButton sharedButton = new JRadioButton("Shared with these users:");
	private final DefaultListModel<String> userNames = new DefaultListModel<>();
	private final JList<String> userList = new JList<>(userNames);
	private final JTextField nameField = new JTextField(8);
	private final JButton addButton = new JButton("Add");
	private final JButton removeButton = new JButton("Remove");
	/** The last confirm button made for the parent dialog. */
	private JButton confirmButton = null;

	/**
	 * @param groupAccess the document's permissions now
	 * @param editable    whether the user may change them; if not, they are only shown
	 */
	public ACLEditor(GroupAccess groupAccess, boolean editable) {
		super(new BorderLayout(0, 6));
		this.editable = editable;
		setName("ACLEditor");
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		privateButton.setName("PrivateRadio");
		publicButton.setName("PublicRadio");
		sharedButton.setName("SharedRadio");
		userList.setName("SharedUsersList");
		nameField.setName("ShareNameField");
		addButton.setName("AddUserButton");
		removeButton.setName("RemoveUserButton");

		ButtonGroup group = new ButtonGroup();
		JPanel choices = new JPanel(new GridLayout(0, 1));
		choices.add(new JLabel("Who may open this document:"));
		for (JRadioButton button : new JRadioButton[] { privateButton, publicButton, sharedButton }) {
			group.add(button);
			choices.add(button);
			button.addActionListener(e -> updateEnabled());
		}
		add(choices, BorderLayout.NORTH);
		add(new JScrollPane(userList), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 4, 0));
		buttons.add(addButton);
		buttons.add(removeButton);
		JPanel adding = new JPanel(new BorderLayout(4, 0));
		adding.add(new JLabel("User:"), BorderLayout.WEST);
		adding.add(nameField, BorderLayout.CENTER);
		adding.add(buttons, BorderLayout.EAST);
		add(adding, BorderLayout.SOUTH);

		addButton.addActionListener(e -> addUser());
		nameField.addActionListener(e -> addUser());
		removeButton.addActionListener(e -> userList.getSelectedValuesList().forEach(userNames::removeElement));

		if (groupAccess instanceof GroupAccessSome some) {
			for (User member : some.getNormalGroupMembers()) {
				userNames.addElement(member.getName());
			}
			sharedButton.setSelected(true);
		} else if (null != groupAccess && 0 == GroupAccess.GROUPACCESS_ALL.compareTo(groupAccess.getGroupid())) {
			publicButton.setSelected(true);
		} else {
			privateButton.setSelected(true);
		}
		updateEnabled();
	}

	/** A new button that confirms the changes, for the dialog holding the editor. */
	public JButton regenerateParentConfirmChangesJButton() {
		confirmButton = new JButton("OK");
		confirmButton.setName("ConfirmChangesButton");
		confirmButton.setEnabled(editable);
		return confirmButton;
	}

	/** A new button that drops the changes, for the dialog holding the editor. */
	public JButton regenerateParentCancelChangesJButton() {
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setName("CancelChangesButton");
		return cancelButton;
	}

	/** Whether the dialog's result is the confirm button, as opposed to cancel or closing the dialog. */
	public boolean isConfirmed(Object userResult) {
		return null != confirmButton && confirmButton == userResult;
	}

	/**
	 * The permissions as edited: everyone, only the owner (also when shared with nobody), or the named users, whose
	 * group the server numbers.
	 */
	public GroupAccess getGroupAccess() {
		if (publicButton.isSelected()) {
			return new GroupAccess(GroupAccess.GROUPACCESS_ALL);
		}
		if (privateButton.isSelected() || userNames.isEmpty()) {
			return new GroupAccess(GroupAccess.GROUPACCESS_NONE);
		}
		User[] members = new User[userNames.size()];
		for (int i = 0; i < members.length; i++) {
			members[i] = new User(userNames.get(i), null);
		}
		return new GroupAccessSome(null, members);
	}

	private void addUser() {
		String name = nameField.getText().strip();
		if (!name.isEmpty() && !userNames.contains(name)) {
			userNames.addElement(name);
		}
		nameField.setText("");
	}

	private void updateEnabled() {
		privateButton.setEnabled(editable);
		publicButton.setEnabled(editable);
		sharedButton.setEnabled(editable);
		boolean sharing = editable && sharedButton.isSelected();
		for (JComponent component : new JComponent[] { userList, nameField, addButton,
				removeButton }) {
			component.setEnabled(sharing);
		}
	}
}
