/*
 * Hosts the editor: a tab for the mail settings followed by one tab per message element, plus New,
 * Delete and Update buttons. The document is fetched over FTP from the target host, or built from
 * defaults when that fails, and kept in the static doc, which MailTag.writeMessage also reads for
 * the sender address. Tab order matches the order of message elements in the document, and New and
 * Delete change both together. Update writes every message file, the XML document and the ssmtp
 * settings back to the host.
 */
package ui;

import fcn.MailTag;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jdom.Document;
import org.jdom.Element;

public class PanelMain extends JPanel {
	private static final long serialVersionUID = 1L;
	public static final String configFilename = "/data/email/email_cfg.xml"; 
	public static final String ssmtpConfigFilename = "/data/email/ssmtp.conf"; 
	public enum StartMode {
		FIXED_IP,
		APPLET
	}
	public static String targetIp = "192.168.1.49"; 
	public static final String user = "root";
	public static final String password = "PASSWORD_PLACEHOLDER";
	private JTabbedPane tabbedPane;
	/**
	 * Shared with MailTag.writeMessage, so it must be set before any message is written.
	 */
	public static Document doc = null;

	public PanelMain(String ip) {
		
		// A non-null ip replaces the static default target for every later transfer.
		if (ip != null) targetIp = ip; // applet
		
	    setLayout(new BorderLayout(0, 0));
		tabbedPane = new JTabbedPane (JTabbedPane.TOP);
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		add(tabbedPane, BorderLayout.CENTER);

		doc = readDoc ();
				
		tabbedPane.add (new PanelConfig(doc.getRootElement()));
		tabbedPane.setTitleAt(0, "Config");
		
		@SuppressWarnings("unchecked")
		List<Element> msg_list = doc.getRootElement().getChildren(MailTag.Cfg.message.name());
		int msg_qty = msg_list.size();
		for (int i=1; i<=msg_qty; ++i) {
			tabbedPane.add (new PanelEmail(msg_list.get(i-1)));
			tabbedPane.setTitleAt(i, "Email " + i);
		}
		
		// South panel with New, Delete and Update buttons
		JPanel panel = new JPanel();
		add(panel, BorderLayout.SOUTH);
		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		JButton btnNew = new JButton("New");
		btnNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int selIdx = tabbedPane.getSelectedIndex();
				// When the settings tab is selected, the first email tab is used as the insertion
				// point.
				if (selIdx == 0) selIdx = 1;
				PanelEmail panelEmail = (PanelEmail)tabbedPane.getComponentAt(selIdx);
				Element messageElement = panelEmail.rootElement;
				Element newMessage = MailTag.newDefaultMessage();
				Element rootElement = doc.getRootElement();
				// The new message goes just before the selected message's element in the document
				// and at the same tab index, so both orders stay aligned: with tab 2 selected, the
				// new tab becomes tab 2 and the old one moves to tab 3.
				int newMessageIdx = rootElement.indexOf(messageElement);
				rootElement.addContent(newMessageIdx,newMessage);
				PanelEmail p = new PanelEmail (newMessage);
				tabbedPane.add (p, selIdx);	
				// Titles are renumbered because every tab after the insertion point has shifted by
				// one.
				for (int i=1; i<tabbedPane.getTabCount(); ++i) {
					tabbedPane.setTitleAt(i, "Message " + i);
				}
			}
		});
		btnNew.setPreferredSize(new Dimension(90, 25));
		panel.add(btnNew);
		JButton btnDelete = new JButton("Delete");
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int tabCnt = tabbedPane.getTabCount();
				// The settings tab plus at least one email tab must remain, so deleting the last
				// message is refused.
				if (tabCnt <= 2) {
					return;
				}
				int selTab = tabbedPane.getSelectedIndex();
				// The settings tab cannot be deleted.
				if (selTab == 0) return;
				PanelEmail panelEmail = (PanelEmail)tabbedPane.getSelectedComponent();
				Element messageElement = panelEmail.rootElement;
				Element rootElement = doc.getRootElement();
				rootElement.removeContent(messageElement);
				tabbedPane.remove(selTab);	
				--tabCnt;
				// tabCnt now counts the remaining tabs, so the titles are renumbered from 1 up to
				// the last email tab.
				for (int i=1; i<tabCnt; ++i) {
					tabbedPane.setTitleAt(i, "Message " + i);
				}
			}
		});
		btnDelete.setPreferredSize(new Dimension(90, 25));
		panel.add(btnDelete);
		
		JButton btnUpdate = new JButton("Update");
		btnUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {	
				writeDoc (doc);
			}
		});
		btnUpdate.setPreferredSize(new Dimension(90, 25));
		panel.add(btnUpdate);

	}

	/**
	 * Falls back to a default document when the file cannot be read, so doc is never null
	 * afterwards.
	 */
	public Document readDoc () {
	    Document doc = MailTag.readTargetXmlDocument(targetIp, user, password, configFilename);
	    if (doc == null) {
			doc = MailTag.newDefaultConfig();
	    }
	    return doc;
	}
	
	/**
	 * Each body is copied into its element before that message is written, and the password before
	 * the XML and ssmtp files, so every file carries the latest edits.
	 */
	public void writeDoc (Document doc) {
		int error = 0;
		int tabCnt = tabbedPane.getTabCount();
		for (int i=1; i<tabCnt; ++i) {
			PanelEmail pEml = (PanelEmail)tabbedPane.getComponentAt(i);
			pEml.updateBody();
			// Files are named by tab index: the message in tab 2 goes to email.2.
			String filename = "/data/email/email." + i;
		    // Each write returns 0 or -1, so OR-ing the results leaves error nonzero once any
		    // write fails.
		    error |= MailTag.writeTargetFile(targetIp, user, password, filename, pEml.rootElement);
		}
		PanelConfig pCfg = (PanelConfig)tabbedPane.getComponentAt(0);
		pCfg.updatePassword();
	    error |= MailTag.writeTargetXmlDocument(targetIp, user, password, configFilename, doc); 
	    error |= MailTag.writeTargetFile(targetIp, user, password, ssmtpConfigFilename, doc.getRootElement());
	    if (error != 0) {
	    	JOptionPane.showMessageDialog(this, "Update failed: not all files were saved on " + targetIp, "Update", JOptionPane.ERROR_MESSAGE);
	    }
	}
}
