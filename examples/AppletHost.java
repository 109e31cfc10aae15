// Does the part of a browser's Java plug-in and no more: the applet's code base is the host given as
// the argument, then init(), start() and the applet shown in a window.
// Run: java -cp target/mailtag-1.0.jar examples/AppletHost.java 127.0.0.1
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;

import ui.MainApplet;

public class AppletHost {
	public static void main(String[] args) throws Exception {
		final URL base = new URL("http://" + args[0] + "/");
		MainApplet applet = new MainApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		applet.init();
		applet.start();
		JFrame frame = new JFrame("Email");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(380, 460);
		frame.setVisible(true);
	}
}
