package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fcn.JTagField;
import fcn.MailTag;

import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/** Load, Update, New/Delete, applet start and Test through PanelMain against an in-process FTP fake of the device on 127.0.0.1:21. */
public class PanelMainTest {
	/**
	 * Device directory where PanelMain reads email_cfg.xml and writes ssmtp.conf and the email.N
	 * files.
	 */
	private static final String DIR = "/data/email/";
	/**
	 * Two messages; the second has an empty cc, which must not appear as a header in email.2.
	 */
	private static final String TWO_MESSAGES = "<mail><server>smtp.test</server><from>dev@test</from><port>25</port>"
			+ "<security>NONE</security><user>u</user><password>p</password>"
			+ "<message><to>one@test</to><cc>cc@test</cc><subject>S1</subject><body>B1</body></message>"
			+ "<message><to>two@test</to><cc></cc><subject>S2</subject><body>B2</body></message></mail>";
	private FileSystem fs = new UnixFakeFileSystem();
	private FakeFtpServer ftp = new FakeFtpServer() {{
		serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}};

	/**
	 * Each test starts with an empty /data/email/ directory and the account PanelMain logs in
	 * with, rooted at /.
	 */
	@Before
	public void startDevice() {
		fs.add(new DirectoryEntry(DIR));
		ftp.setFileSystem(fs);
		ftp.addUserAccount(new UserAccount(PanelMain.user, PanelMain.password, "/"));
		ftp.setServerControlPort(21);
		ftp.start();
	}

	@After
	public void stopDevice() {
		ftp.stop();
		// Disposing every window keeps dialogs opened by one test out of later Window.getWindows()
		// lookups.
		for (Window w : Window.getWindows()) w.dispose();
	}

	/**
	 * Returns a device file's whole text, null if it does not exist and "" if empty; the \A
	 * delimiter makes the first token the entire stream, and CRLF becomes LF so expectations can
	 * use \n.
	 */
	private String device(String name) {
		FileEntry file = (FileEntry) fs.getEntry(DIR + name);
		if (file == null) return null;
		Scanner s = new Scanner(file.createInputStream(), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next().replace("\r\n", "\n") : "";
	}

	/**
	 * Depth-first in component order, and a match that is itself a container is searched too;
	 * tests index into the result, so list order follows layout order.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	/**
	 * Clicks the first button with that label; doClick runs its listeners on the calling thread
	 * before returning.
	 */
	private static void click(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class)) {
			if (text.equals(b.getText())) { b.doClick(); return; }
		}
		throw new AssertionError("no button " + text);
	}

	private static JTabbedPane tabs(PanelMain main) {
		return find(main, JTabbedPane.class).get(0);
	}

	private static List<JTagField> fields(Component panel) {
		return find((Container) panel, JTagField.class);
	}

	private static String xml(Document doc) {
		return new XMLOutputter(Format.getCompactFormat()).outputString(doc);
	}

	/**
	 * Tab 0 is the configuration, and tab i+1 must show message i by the same Element instance,
	 * not an equal copy.
	 */
	private static void assertInStep(JTabbedPane tabs) {
		List<?> messages = PanelMain.doc.getRootElement().getChildren(MailTag.Type.message.name());
		assertEquals(messages.size(), tabs.getTabCount() - 1);
		for (int i = 0; i < messages.size(); ++i) {
			assertSame(messages.get(i), ((PanelEmail) tabs.getComponentAt(i + 1)).rootElement);
		}
	}

	@Test
	public void loadsTheDeviceConfigOrTheDefaults() {
		fs.add(new FileEntry(DIR + "email_cfg.xml", TWO_MESSAGES));
		JTabbedPane tabs = tabs(new PanelMain("127.0.0.1"));
		// Config tab plus one tab per message: 1 + 2 = 3.
		assertEquals(3, tabs.getTabCount());
		assertEquals("smtp.test", fields(tabs.getComponentAt(0)).get(0).getText());
		assertEquals("two@test", fields(tabs.getComponentAt(2)).get(0).getText());
		assertEquals("B2", ((PanelEmail) tabs.getComponentAt(2)).txtBody.getText());

		// Without email_cfg.xml the panel falls back to MailTag.newDefaultConfig, whose single
		// message gives two tabs.
		fs.delete(DIR + "email_cfg.xml");
		tabs = tabs(new PanelMain("127.0.0.1"));
		assertEquals(2, tabs.getTabCount());
		assertEquals(xml(MailTag.newDefaultConfig()), xml(PanelMain.doc));
	}

	@Test
	public void updateWritesConfigSsmtpConfAndMessages() {
		fs.add(new FileEntry(DIR + "email_cfg.xml", TWO_MESSAGES));
		PanelMain main = new PanelMain("127.0.0.1");
		JComboBox<?> security = find(main, JComboBox.class).get(0);
		// Indexed by ordinal, so this array must follow the declaration order of Security; each
		// Update rewrites ssmtp.conf for the selected value.
		String[] pairs = { "UseTLS=NO\nUseSTARTTLS=NO\n", "UseTLS=YES\nUseSTARTTLS=NO\n", "UseTLS=NO\nUseSTARTTLS=YES\n" };
		for (MailTag.Cfg.Security sec : MailTag.Cfg.Security.values()) {
			security.setSelectedItem(sec);
			click(main, "Update");
			assertTrue(device("ssmtp.conf").startsWith(pairs[sec.ordinal()]));
		}
		// The loop ends on the last constant, so the final file starts with pairs[2].
		assertEquals(pairs[2] + "mailhub=smtp.test:25\nAuthMethod=LOGIN\nAuthUser=u\nAuthPass=p\nFromLineOverride=YES\n",
				device("ssmtp.conf"));
		assertEquals("To: one@test\nFrom: dev@test\nCc: cc@test\nReply-To: dev@test\nSubject: S1\n\nB1\n", device("email.1"));
		// No Cc line here, since message two's cc is empty.
		assertEquals("To: two@test\nFrom: dev@test\nReply-To: dev@test\nSubject: S2\n\nB2\n", device("email.2"));
		// Reading the written email_cfg.xml back must give the same compact XML as the in-memory
		// document.
		Document written = MailTag.readXmlDocument(new ByteArrayInputStream(device("email_cfg.xml").getBytes()));
		assertEquals(xml(PanelMain.doc), xml(written));
	}

	@Test
	public void updateSaysSoWhenTheDeviceSavedNothing() throws Exception {
		PanelMain main = new PanelMain("127.0.0.1");
		// Stopping the fake after loading makes the save fail.
		ftp.stop();
		// Clicked on its own thread so this thread stays free to find and dispose the message
		// window the click opens; the loop polls every 50 ms, about 5 s in all.
		Thread update = new Thread(() -> click(main, "Update"));
		update.start();
		JOptionPane shown = null;
		for (int i = 0; i < 100 && shown == null; ++i, Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && !find(w, JOptionPane.class).isEmpty()) shown = find(w, JOptionPane.class).get(0);
			}
		}
		// If no pane appeared, shown is null and the test fails here.
		assertTrue(String.valueOf(shown.getMessage()).startsWith("Update failed"));
		SwingUtilities.getWindowAncestor(shown).dispose();
		update.join(5000);
	}

	@Test
	public void typedFieldsReachTheDevice() {
		PanelMain main = new PanelMain("127.0.0.1");
		JTabbedPane tabs = tabs(main);
		List<JTagField> config = fields(tabs.getComponentAt(0)); // server, from, port, user
		config.get(0).setText("typed.server");
		config.get(2).setText("2626");
		config.get(3).setText("typed-user");
		// Security and password use their own components rather than JTagField, which is why the
		// config fields are server, from, port, user.
		find(main, JComboBox.class).get(0).setSelectedItem(MailTag.Cfg.Security.STARTTLS);
		find(main, JPasswordField.class).get(0).setText("typed-pass");
		List<JTagField> message = fields(tabs.getComponentAt(1)); // to, cc, subject
		message.get(0).setText("typed@to");
		message.get(2).setText("Typed subject");
		click(main, "Update");

		String conf = device("ssmtp.conf");
		// These values reach the files only if the field listeners had already written them into
		// PanelMain.doc before Update.
		assertTrue(conf, conf.contains("UseTLS=NO\nUseSTARTTLS=YES\nmailhub=typed.server:2626\n"));
		assertTrue(conf, conf.contains("AuthUser=typed-user\nAuthPass=typed-pass\n"));
		assertTrue(device("email.1").startsWith("To: typed@to\n"));
		assertTrue(device("email.1").contains("Subject: Typed subject\n"));
		String cfg = device("email_cfg.xml");
		assertTrue(cfg, cfg.contains("<server>typed.server</server>") && cfg.contains("<password>typed-pass</password>"));
		assertTrue(cfg, cfg.contains("<to>typed@to</to>") && cfg.contains("<subject>Typed subject</subject>"));
	}

	@Test
	public void newAndDeleteKeepTabsAndMessagesInStep() {
		PanelMain main = new PanelMain("127.0.0.1");
		JTabbedPane tabs = tabs(main);
		// The default config gives [config, first].
		Element first = ((PanelEmail) tabs.getComponentAt(1)).rootElement;
		tabs.setSelectedIndex(0);
		// With tab 0 selected, New puts its message at tab 1, ahead of first.
		click(main, "New");
		assertInStep(tabs);
		assertSame(first, ((PanelEmail) tabs.getComponentAt(2)).rootElement);
		tabs.setSelectedIndex(2);
		// Even with first selected the new tab goes before it: deleting tab 1 twice below must
		// leave first at tab 1.
		click(main, "New");
		assertInStep(tabs);
		assertEquals(4, tabs.getTabCount());

		tabs.setSelectedIndex(0);
		// Delete on the configuration tab removes nothing.
		click(main, "Delete");
		assertEquals(4, tabs.getTabCount());
		tabs.setSelectedIndex(1);
		click(main, "Delete");
		tabs.setSelectedIndex(1);
		click(main, "Delete");
		assertInStep(tabs);
		assertSame(first, ((PanelEmail) tabs.getComponentAt(1)).rootElement);
		// Delete with a single message left still leaves two tabs, in step with the document.
		click(main, "Delete");
		assertEquals(2, tabs.getTabCount());
		assertInStep(tabs);
	}

	@Test
	public void appletLoadsFromTheHostItCameFrom() throws Exception {
		fs.add(new FileEntry(DIR + "email_cfg.xml", TWO_MESSAGES));
		final URL base = new URL("http://127.0.0.1/");
		MainApplet applet = new MainApplet();
		// The proxy stub answers getCodeBase and getDocumentBase with base, and every other call
		// with null.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class },
				(proxy, method, args) -> method.getName().endsWith("Base") ? base : null));
		// Cleared first so the assertion shows init set it from the code base host.
		PanelMain.targetIp = null;
		applet.init();
		assertEquals("127.0.0.1", PanelMain.targetIp);
		assertEquals("smtp.test", PanelMain.doc.getRootElement().getChildText(MailTag.Cfg.server.name()));
	}

	@Test
	public void testDialogSendsTheFirstMessageOrShowsTheError() throws Exception {
		// ServerSetupTest.SMTP listens on port 3025.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		try {
			smtp.setUser("client@server.com", "clientname", "typed-pass");
			PanelMain main = new PanelMain("127.0.0.1");
			Component config = tabs(main).getComponentAt(0);
			fields(config).get(0).setText("127.0.0.1");
			fields(config).get(2).setText("3026"); // nothing listens there
			find(main, JComboBox.class).get(0).setSelectedItem(MailTag.Cfg.Security.NONE);
			find(main, JPasswordField.class).get(0).setText("typed-pass");
			click(main, "Test");
			// The newest window is the dialog just opened by Test.
			DialogTest dialog = (DialogTest) Window.getWindows()[Window.getWindows().length - 1];
			click(dialog, "Send");
			// Nothing listens on 3026, so the error text names that port and no mail arrives.
			assertTrue(dialog.txtResult.getText(), dialog.txtResult.getText().contains("3026"));
			assertEquals(0, smtp.getReceivedMessages().length);

			fields(config).get(2).setText("3025");
			click(main, "Test");
			dialog = (DialogTest) Window.getWindows()[Window.getWindows().length - 1];
			click(dialog, "Send");
			assertEquals("Mail sent to admin@server.com, admin-it@server.com", dialog.txtResult.getText());
			// One copy per recipient, To and Cc, so two arrive.
			assertTrue(smtp.waitForIncomingEmail(5000, 2));
			// GreenMail hands back jakarta.mail messages, while the dialog sends with javax.mail.
			for (jakarta.mail.internet.MimeMessage m : smtp.getReceivedMessages()) {
				assertEquals("Value Change Notice", m.getSubject());
				assertEquals("Control value now: PROCESS_VALUE", GreenMailUtil.getBody(m).trim());
				assertEquals("admin-it@server.com", m.getHeader("Cc", null));
			}
		} finally {
			smtp.stop();
		}
	}
}
