/*
 * Starts the email panel either as an applet, using the host it was loaded from as the device
 * address, or as a desktop window whose first argument, if any, names the device.
 */
package ui;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class MainApplet extends JApplet {
	private static final long serialVersionUID = 1L;

	public void init() {
		getContentPane().add(new PanelMain(getCodeBase().getHost())); // StartMode.APPLET
	}

	public static void main(String[] args) {
		JFrame frame = new JFrame("Email");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(new PanelMain(args.length > 0 ? args[0] : null)); // StartMode.FIXED_IP
		frame.setSize(380, 460);
		frame.setVisible(true);
	}
}
