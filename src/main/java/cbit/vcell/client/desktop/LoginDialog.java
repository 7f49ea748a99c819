package cbit.vcell.client.desktop;

import cbit.vcell.client.server.ClientServerInfo;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for a user name and password, to log in or to sign up for a new account.
 */
public final class LoginDialog {
	public static final String LOG_IN = "Log In";
	public static final String SIGN_UP = "Sign Up";

	/** What the user typed, and whether it names a new account to sign up for. */
	public record Answer(ClientServerInfo info, boolean signUp) {
	}

	private LoginDialog() {
	}

	/**
	 * Shows the dialog; with signUpOnly only Sign Up is offered.
	 *
	 * @return the answer, or null when the user cancelled
	 */
	public static Answer ask(Component requester, boolean signUpOnly) {
		JTextField userName = new JTextField(18);
		userName.setName("LoginUserName");
		JPasswordField password = new JPasswordField(18);
		password.setName("LoginPassword");
		JPanel fields = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(4, 4, 4, 4);
		constraints.anchor = GridBagConstraints.LINE_START;
		fields.add(new JLabel("User name:"), constraints);
		fields.add(userName, constraints);
		constraints.gridy = 1;
		fields.add(new JLabel("Password:"), constraints);
		fields.add(password, constraints);

		String[] options = signUpOnly ? new String[] { SIGN_UP, "Cancel" } : new String[] { LOG_IN, SIGN_UP, "Cancel" };
		int chosen = JOptionPane.showOptionDialog(requester, fields, signUpOnly ? "Sign Up" : "Log In / Sign Up",
				JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		if (chosen < 0 || "Cancel".equals(options[chosen])) {
			return null;
		}
		return new Answer(ClientServerInfo.createLoginInfo(userName.getText().strip(), new String(password.getPassword())),
				SIGN_UP.equals(options[chosen]));
	}
}
