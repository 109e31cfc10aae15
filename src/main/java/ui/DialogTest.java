/*
 * Shows a small dialog whose Send button mails the first message of the shared PanelMain
 * configuration and prints the outcome in a read-only, wrapping text area. sendFirstMessage reads
 * server, port and security from the root element into JavaMail properties, renders the first
 * message element with MailTag.writeMessage into memory, parses those bytes back as a MIME message
 * and sends it with the stored user and password.
 */
package ui;

import fcn.MailTag;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdom.Element;

public class DialogTest extends JDialog {
	private static final long serialVersionUID = 1L;
	public JTextArea txtResult;

	public DialogTest() {
		setTitle("Test");
		setBounds(100, 100, 360, 240);
		// With a null layout each child needs its own setBounds, or it stays zero-sized and
		// unseen.
		getContentPane().setLayout(null);

		JButton btnSend = new JButton("Send");
		btnSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// When a user clicks, sending runs on the event dispatch thread, so the dialog
				// does not respond until the SMTP exchange ends or fails.
				txtResult.setText(sendFirstMessage());
			}
		});
		btnSend.setBounds(12, 12, 75, 25);
		getContentPane().add(btnSend);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(12, 49, 330, 145);
		getContentPane().add(scrollPane);

		txtResult = new JTextArea();
		txtResult.setEditable(false);
		txtResult.setWrapStyleWord(true);
		txtResult.setLineWrap(true);
		scrollPane.setViewportView(txtResult);
	}

	private String sendFirstMessage () {
		Element mailElement = PanelMain.doc.getRootElement();
		Properties props = new Properties();
		props.put("mail.smtp.host", mailElement.getChildText(MailTag.Cfg.server.name()));
		props.put("mail.smtp.port", mailElement.getChildText(MailTag.Cfg.port.name()));
		// The stored security text must be exactly a constant name; SSL_TLS turns on implicit TLS,
		// STARTTLS the in-session upgrade, and NONE adds nothing.
		switch (MailTag.Cfg.Security.valueOf(mailElement.getChildText(MailTag.Cfg.security.name()))) {
			case NONE: break;
			case SSL_TLS: props.put("mail.smtp.ssl.enable", "true"); break;
			case STARTTLS: props.put("mail.smtp.starttls.enable", "true"); break;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream p = new PrintStream(os);
		// getChild gives only the first message element; closing the stream before toByteArray
		// makes sure all written text is in the buffer.
		MailTag.writeMessage(p, mailElement.getChild(MailTag.Type.message.name()));
		p.close();
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props), new ByteArrayInputStream(os.toByteArray()));
			Transport.send(message, mailElement.getChildText(MailTag.Cfg.user.name()),
					mailElement.getChildText(MailTag.Cfg.password.name()));
			return "Mail sent to " + InternetAddress.toString(message.getAllRecipients());
		} catch (MessagingException e) {
			return e.getMessage();
		}
	}
}
