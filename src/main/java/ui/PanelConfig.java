/*
 * Shows the SMTP settings of the mail root element as a form with fixed pixel positions. Text
 * fields are built from the matching child elements, the security combo box writes its choice into
 * the security element as soon as it changes, and the password is copied into its element only
 * when updatePassword runs. The Test button and the main panel's Update both call updatePassword
 * first, so the document carries the typed password.
 */
package ui;

import fcn.JTagField;
import fcn.MailTag;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import org.jdom.Element;

public class PanelConfig extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTagField ebxServer;
	private JTagField ebxPort;
	private JTagField ebxUser;
	private JPasswordField ebxPassword;
	private JTagField ebxFrom;
	private JComboBox cbxSecurity;
	/**
	 * The mail root element; the security listener and updatePassword write into its children.
	 */
	private Element rootElement = null;

	public PanelConfig(Element e) {
		rootElement = e;
		// With no layout manager, every component is placed only by its setBounds call.
		setLayout(null);

		JLabel lblServer = new JLabel("Server:");
		lblServer.setHorizontalAlignment(SwingConstants.RIGHT);
		lblServer.setBounds(12, 14, 100, 15);
		add(lblServer);

		ebxServer = new JTagField(e.getChild(MailTag.Cfg.server.name()));
		ebxServer.setBounds(130, 10, 200, 24);
		add(ebxServer);

		JLabel lblFrom = new JLabel("From:");
		lblFrom.setHorizontalAlignment(SwingConstants.RIGHT);
		lblFrom.setBounds(12, 50, 100, 15);
		add(lblFrom);

		ebxFrom = new JTagField(e.getChild(MailTag.Cfg.from.name()));
		ebxFrom.setBounds(130, 46, 200, 24);
		add(ebxFrom);

		JLabel lblPort = new JLabel("Port:");
		lblPort.setHorizontalAlignment(SwingConstants.RIGHT);
		lblPort.setBounds(12, 86, 100, 15);
		add(lblPort);

		ebxPort = new JTagField(e.getChild(MailTag.Cfg.port.name()));
		ebxPort.setBounds(130, 82, 75, 24);
		add(ebxPort);

		JLabel lblSecurity = new JLabel("Security");
		lblSecurity.setHorizontalAlignment(SwingConstants.RIGHT);
		lblSecurity.setBounds(12, 123, 100, 15);
		add(lblSecurity);

		cbxSecurity = new JComboBox();
		// Saves the chosen constant's name, not its display text, so the value reads back with
		// Security.valueOf.
		cbxSecurity.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				if (cbxSecurity.isEnabled() == false) return; // during initialization
				Element child = rootElement.getChild(MailTag.Cfg.security.name());
				MailTag.Cfg.Security sec = (MailTag.Cfg.Security)cbxSecurity.getSelectedItem();
				child.setText(sec.name()); 	
			}
		});
		// Disabling first makes the listener ignore the selection events fired while items are
		// added; adding the first item selects it and would otherwise overwrite the stored setting
		// with NONE.
		cbxSecurity.setEnabled(false); // during initialization
		cbxSecurity.addItem(MailTag.Cfg.Security.NONE);
		cbxSecurity.addItem(MailTag.Cfg.Security.SSL_TLS);
		cbxSecurity.addItem(MailTag.Cfg.Security.STARTTLS);
		cbxSecurity.setBounds(130, 118, 200, 24);
		Element child = e.getChild(MailTag.Cfg.security.name());
		String str = child.getText();
		// The stored name is parsed back to its constant to show the saved setting; this still
		// runs while the box is disabled, so nothing is written.
		cbxSecurity.setSelectedItem(MailTag.Cfg.Security.valueOf(str));
		cbxSecurity.setEnabled(true);  // initialization done
		add(cbxSecurity);

		JLabel lblUserName = new JLabel("User Name:");
		lblUserName.setHorizontalAlignment(SwingConstants.RIGHT);
		lblUserName.setBounds(12, 158, 100, 15);
		add(lblUserName);

		ebxUser = new JTagField(e.getChild(MailTag.Cfg.user.name()));
		ebxUser.setBounds(130, 154, 200, 24);
		add(ebxUser);

		JLabel lblPassword = new JLabel("Password:");
		lblPassword.setHorizontalAlignment(SwingConstants.RIGHT);
		lblPassword.setBounds(12, 194, 100, 15);
		add(lblPassword);

		// The password field is not bound to its element: the text is loaded once here and copied
		// back only by updatePassword.
		ebxPassword = new JPasswordField();
		child = e.getChild(MailTag.Cfg.password.name());
		str = child.getText();
		ebxPassword.setText(str);
		ebxPassword.setActionCommand("SET_PASSWORD");
		ebxPassword.setBounds(130, 190, 200, 24);
		add(ebxPassword);

		JButton btnTest = new JButton("Test");
		// Opens the test dialog only after the current password has been stored in the element.
		btnTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				updatePassword(); // the dialog sends with the typed password
				DialogTest dialog = new DialogTest();
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				dialog.setVisible(true);
				
			}
		});
		btnTest.setBounds(130, 226, 75, 25);
		add(btnTest);
	}
	/**
	 * Replaces the password element's text with the typed characters; call it before the document
	 * is sent or saved.
	 */
	public void updatePassword () {
		char[] input = ebxPassword.getPassword();
		Element child = rootElement.getChild(MailTag.Cfg.password.name());
		child.setText(String.valueOf(input));
	}
}
