/*
 * Shows an information message with a cancel button, sends closeSession and waits for its reply,
 * then closes the dialog through the inherited run.
 */
import javax.swing.JOptionPane;

public class CloseSession extends Command {

    int getDialogDelay() {
	return 2000;
    }

    public void run() {
        show(new JOptionPane(i18n("closeSession"), JOptionPane.INFORMATION_MESSAGE,
			     JOptionPane.DEFAULT_OPTION,
			     null, cancelOption),
	     i18n("titleCloseSession"));
        execCommand("closeSession");
	super.run();
    }
}
