/*
 * Keeps a text field and a JDOM element in step: the field opens with the element's text, and
 * every edit re-checks the whole text with MailTag.isValid, copying it into the element only when
 * valid and otherwise showing the error as a tooltip.
 */
package fcn;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Element;

public class JTagField extends JTextField {
	private static final long serialVersionUID = 1L;
	private Element element = null;

	public JTagField(Element e) {
		super(e.getText());
		element = e;
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent arg0) { updateElement(); }
			public void removeUpdate(DocumentEvent arg0) { updateElement(); }
			public void changedUpdate(DocumentEvent arg0) { updateElement(); }
		});
	}

	private void updateElement () {
		String[] error = new String[1];
		String s = getText();
		// Invalid text leaves the element holding its last valid value.
		if (MailTag.isValid(element, s, error)) {
			element.setText(s);
			setToolTipText(null);
		} else {
			setToolTipText(error[0]);
		}
	}
}
