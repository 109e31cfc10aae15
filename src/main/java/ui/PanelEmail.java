/*
 * Shows one message element as a form: To, CC and Subject fields built from its children, and a
 * wrapping, scrollable text area for the body. The text area is not bound to the element, so its
 * text reaches the document only when updateBody runs, which the main panel does for each email
 * tab before writing files.
 */
package ui;

import fcn.JTagField;
import fcn.MailTag;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.jdom.Element;

public class PanelEmail extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTagField ebxTo;
	private JTagField ebxCC;
	private JTagField ebxSubject;
	/**
	 * Public so the main panel can find this tab's element in the document when inserting or
	 * removing messages.
	 */
	public Element rootElement;
	public JTextArea txtBody;
	
	public PanelEmail(Element e) {
		rootElement = e;
		
		setLayout(null);
		
		JLabel lblTo = new JLabel("To:");
		lblTo.setHorizontalAlignment(SwingConstants.RIGHT);
		lblTo.setBounds(12, 16, 100, 15);
		add(lblTo);
		
		ebxTo = new JTagField(e.getChild(MailTag.Msg.to.name()));
		ebxTo.setBounds(130, 12, 200, 24);
		add(ebxTo);
		
		JLabel lblCc = new JLabel("CC:");
		lblCc.setHorizontalAlignment(SwingConstants.RIGHT);
		lblCc.setBounds(12, 52, 100, 15);
		add(lblCc);
		
		ebxCC = new JTagField(e.getChild(MailTag.Msg.cc.name()));
		ebxCC.setBounds(130, 48, 200, 24);
		add(ebxCC);
		
		JLabel lblSubject = new JLabel("Subject:");
		lblSubject.setHorizontalAlignment(SwingConstants.RIGHT);
		lblSubject.setBounds(12, 88, 100, 15);
		add(lblSubject);
		
		ebxSubject = new JTagField(e.getChild(MailTag.Msg.subject.name()));
		ebxSubject.setBounds(130, 84, 200, 24);
		add(ebxSubject);
				
		JLabel lblBody = new JLabel("Body:");
		lblBody.setHorizontalAlignment(SwingConstants.RIGHT);
		lblBody.setBounds(12, 120, 100, 15);
		add(lblBody);		
			
		JPanel panel = new JPanel();
		panel.setBounds(130, 125, 200, 200);
		add(panel);
		// BorderLayout lets the scroll pane fill the fixed 200 by 200 area.
		panel.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		panel.add(scrollPane, BorderLayout.CENTER);
		
		txtBody = new JTextArea();
		txtBody.setWrapStyleWord(true);
		txtBody.setLineWrap(true);
		// The body is loaded once; later edits stay in txtBody until updateBody copies them.
		Element child = e.getChild(MailTag.Msg.body.name());
		String s = child.getText();
		txtBody.setText(s);
		scrollPane.setViewportView(txtBody);
		
	}
	
	/**
	 * Replaces the body element's text with the text area's contents.
	 */
	public void updateBody () {
		Element child = rootElement.getChild(MailTag.Msg.body.name());
		child.setText(txtBody.getText());
	}
	
	
}
