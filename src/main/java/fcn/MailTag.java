/*
 * Defines the XML layout of the mail settings and reads and writes it over FTP. The Cfg and Msg
 * constants name the child elements of the "mail" root and of each "message" element, with their
 * default texts; newDefaultConfig builds a fresh tree from them when none can be loaded.
 * getFtpClient opens each session, and the read and write methods log out and disconnect it before
 * returning. writeTargetFile turns the root into ssmtp settings or a message element into a mail
 * file, depending on the element's name.
 */
package fcn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import ui.PanelMain;

public class MailTag {
		
	/**
	 * Children of the mail root: each constant's name is the element name and defaultValue its
	 * initial text. message has no default because it stands for the nested message elements built
	 * from Msg.
	 */
	public enum Cfg {
		server				("smtpout.server.com"),
		from				("client@server.com"),
		port				("465"),
		/**
		 * Stored as the enum name rather than the display text, so Security.valueOf can parse the
		 * element text back.
		 */
		security			(Cfg.Security.SSL_TLS.name()),
		user					("clientname"),
		password		("clientpassword"),
		message;
		
		String defaultValue = null;
		
		/**
		 * The display text is what the config panel's combo box shows through toString, while
		 * name() is what is saved in the document.
		 */
		public enum Security {
			NONE					("NONE"),
			SSL_TLS				("SSL/TLS"),
			STARTTLS 			("STARTTLS");
			String display_text = null;
			Security (String s) { display_text = s; }
			public String toString() { return display_text; }	
		}
		
		Cfg () {}
		Cfg (String dv) { defaultValue = dv; }
		
		/**
		 * Accepts every value and writes nothing into error.
		 */
		public boolean isValid (String s, String[] error) { return true; }
		
	}
	
	/**
	 * Children of each message element, created with these texts by newDefaultMessage.
	 */
	public enum Msg {
		to						("admin@server.com"),
		cc						("admin-it@server.com"),
		subject				("Value Change Notice"),
		body					("Control value now: PROCESS_VALUE");
		
		String defaultValue = null;
		
		Msg (String dv) { defaultValue = dv; }
		
		public boolean isValid (String s, String[] error) { return true; }

	}
	
	/**
	 * Element names that writeTargetFile dispatches on: the root and each message element.
	 */
	public enum Type {
		mail,
		message,
	}
	
	/**
	 * Looks up the element's name first among the Cfg and then among the Msg constants; valueOf
	 * throws for an unknown name, so an element matching neither, or a null element, yields false.
	 * Since both enum checks return true, any Cfg or Msg name currently yields true.
	 */
	public static boolean isValid (Element element, String s, String[] error) {
		boolean retval = false;
		
		try { 
			Cfg cfg = Cfg.valueOf(element.getName());
			retval = cfg.isValid(s,  error);
		} catch (Exception ex) { 
			try {
				Msg msg = Msg.valueOf(element.getName());
				retval = msg.isValid(s,  error);
			} catch (Exception e) {}
		}
		return retval;
	}
	
	public static Element newDefaultMessage () {
		Element message = new Element (Type.message.name());
		for (Msg m : Msg.values()) {
			Element child = new Element (m.name());
			child.setText(m.defaultValue);
			message.addContent(child);
		}
		return message;
	}
	
	public static Document newDefaultConfig () {
		Element root = new Element(MailTag.Type.mail.name());
		for (Cfg c : Cfg.values()) {
			// The message entry is skipped here because a full message element with its own
			// children is appended below instead of a flat child.
			if (c == Cfg.message) continue;
			Element child = new Element(c.name());
			child.setText(c.defaultValue);
			root.addContent(child);
		}
		// A new config therefore holds one message, so the main panel opens with one email tab.
		root.addContent(MailTag.newDefaultMessage());
		Document doc = new Document(); 
		doc.setRootElement(root);
		return doc;
	}
	
	/**
	 * Returns a connected, logged-in client, or null when the connection is refused, the login
	 * fails or an IOException occurs; the caller owns the session and must log out and disconnect
	 * it.
	 */
	public static FTPClient getFtpClient (String ip, String user, String password) {
		FTPClient ftp = new FTPClient();
		try {
		    ftp.connect(ip);
		    // The reply code has to be checked after connect, because a refused connection does
		    // not throw.
		    int reply = ftp.getReplyCode();
		    if(!FTPReply.isPositiveCompletion(reply)) {
		        ftp.disconnect();
		        System.err.println("FTP server refused connection.");
		        ftp = null;
		    } else if (!ftp.login(user, password)) {
		        ftp.disconnect();
		        System.err.println("FTP server refused login.");
		        ftp = null;
		    }
		} catch(IOException e) {
			if (ftp.isConnected()) {
				try { ftp.disconnect(); } catch (IOException ex) {}
			}
	        ftp = null;
		    e.printStackTrace();
		}
		return ftp;
	}
	
	public static Document readXmlDocument (InputStream is) {
		Document doc = null;
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setExpandEntities(true);
			// no external entities or DTDs are resolved
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = builder.build(is);
		} catch (JDOMException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return doc;
	}
	
	/**
	 * Serializes doc in pretty format and returns 0, or -1 if serialization fails. Closing the
	 * PrintStream also closes os.
	 */
	public static int writeXmlDocument (OutputStream os, Document doc) {
		XMLOutputter serializer = new XMLOutputter();
		serializer.setFormat(Format.getPrettyFormat());		
		
		try {
			PrintStream p = new PrintStream (os);
			p.println(serializer.outputString(doc));			
			p.close();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	/**
	 * Returns the parsed file, or null if no session can be opened, the file cannot be retrieved
	 * (retrieveFileStream returns null) or parsing fails; the session is ended in finally in every
	 * case.
	 */
	public static Document readTargetXmlDocument (String ip, String user, String password, String filename) {
	    InputStream is = null;
	    Document doc = null;
	    FTPClient ftp = MailTag.getFtpClient(ip, user, password);	    
	    if (ftp != null) {
		    try {
				is = ftp.retrieveFileStream (filename);
				if (is != null) {
					doc = readXmlDocument (is);
					is.close();			
				}
			} catch (IOException e) {
		        doc = null;
				e.printStackTrace();
			} finally {
				if (ftp.isConnected()) {
					try { ftp.logout(); ftp.disconnect(); } catch (IOException e) {}
				}
		        ftp = null;
			}
	    }
		return doc;
	}
	
	/**
	 * Returns 0 only when the remote stream opened and the document was written; otherwise -1.
	 */
	public static int writeTargetXmlDocument (String ip, String user, String password, String filename, Document doc) {
		OutputStream os = null;
		int retval = -1;
	    FTPClient ftp = MailTag.getFtpClient(ip, user, password);
	    if (ftp != null) {
	    	try {
				os = ftp.storeFileStream(filename);
				if (os != null) {
					retval = writeXmlDocument (os, doc);
					os.close();			
				}
			} catch (IOException e) {
				e.printStackTrace();
				retval = -1;
			} finally {
				if (ftp.isConnected()) {
					try { ftp.logout(); ftp.disconnect(); } catch (IOException e) {}
				}
		        ftp = null;
			}
	    }
	    return retval;	
	}

	/**
	 * Writes ssmtp settings from the mail root's children. The security text must be a Security
	 * constant name, as saved by the config panel.
	 */
	public static void writeSsmtpConf (PrintStream p, Element element) {
		
		Element child = element.getChild(Cfg.security.name());
		Cfg.Security sec = Cfg.Security.valueOf(child.getText());

		// Each mode maps to one pair of flags: SSL_TLS gives UseTLS=YES with UseSTARTTLS=NO,
		// STARTTLS the reverse, and NONE turns both off.
		switch (sec) {
			case NONE:
				p.println("UseTLS=NO");
				p.println("UseSTARTTLS=NO");
				break;
			case SSL_TLS:
				p.println("UseTLS=YES");
				p.println("UseSTARTTLS=NO");
				break;
			case STARTTLS:
				p.println("UseTLS=NO");
				p.println("UseSTARTTLS=YES");
				break;
		}

		// Server and port share one line: server text S with port 465 gives "mailhub=S:465".
		child = element.getChild(Cfg.server.name());
		p.print("mailhub=" + child.getText());
		child = element.getChild(Cfg.port.name());
		p.println(":" + child.getText());
		
		p.println("AuthMethod=LOGIN");
		
		child = element.getChild(Cfg.user.name());
		p.println("AuthUser=" + child.getText());
		child = element.getChild(Cfg.password.name());
		p.println("AuthPass=" + child.getText());
		
		p.println("FromLineOverride=YES");
	}
	
	/**
	 * Writes a mail as headers followed by the body. The From address comes from the shared
	 * PanelMain.doc root, not from msgElement, so that document must be loaded before this is
	 * called.
	 */
	public static void writeMessage (PrintStream p, Element msgElement) {
		Element child = msgElement.getChild(Msg.to.name());
		p.println("To: " + child.getText());
		
		Element mailElement = PanelMain.doc.getRootElement();
		child = mailElement.getChild(MailTag.Cfg.from.name());
		String from = child.getText();
		p.println("From: " + from);
	
		child = msgElement.getChild(Msg.cc.name());
		String s = child.getText();
		// The Cc header is left out when the cc text is empty.
		if (s != null && !s.equals("")) {
		    p.println("Cc: " + s);
		}
		// Replies go to the same address as From.
		p.println("Reply-To: " + from);

		child = msgElement.getChild(Msg.subject.name());
		p.println("Subject: " + child.getText());
		// The empty line ends the headers; everything after it is the body.
		p.println("");
		
		child = msgElement.getChild(Msg.body.name());
		p.println(child.getText());
	}

	/**
	 * Dispatches on the element's name, which must be a Type name: the mail root becomes ssmtp
	 * settings and a message element becomes a mail file. Returns 0 once the stream is written and
	 * closed, and -1 when no session or stream is available or an IOException occurs.
	 */
	public static int writeTargetFile (String ip, String user, String password, String filename, Element element) {
		OutputStream os = null;
	    PrintStream p = null;
		int retval = -1;
	    FTPClient ftp = MailTag.getFtpClient(ip, user, password);
	    if (ftp != null) {
	    	try {
				os = ftp.storeFileStream(filename);
				if (os != null) {
					p = new PrintStream(os);
					Type t = Type.valueOf(element.getName());
					switch (t) {
						case mail: writeSsmtpConf (p, element); break;
						case message: writeMessage (p, element); break;
					}
					os.close();			
					retval = 0;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (ftp.isConnected()) {
					try { ftp.logout(); ftp.disconnect(); } catch (IOException e) {}
				}
		        ftp = null;
			}
	    }
	    return retval;
	}

}
