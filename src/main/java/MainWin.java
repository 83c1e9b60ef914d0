/*
 * The main window: its Burn... button asks for an image file and runs Burn, showing the command's
 * lastResult when it fails. Closing the window runs CloseSession offline, so exec closes the
 * window once the server has answered.
 */
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Closing is routed through the window listener; Swing itself takes no action on close, so the
 * frame stays up until the CloseSession run ends it.
 */
public class MainWin extends JFrame {

    MainWin() {
	super(CDcreator.i18n("title"));
	JButton button = new JButton(CDcreator.i18n("burn"));
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    burn();
		}
	    });
	JPanel p = new JPanel();
	p.setBorder(BorderFactory.createEmptyBorder(40, 80, 40, 80));
	p.add(button);
	getContentPane().add(p);
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    CloseSession close = new CloseSession();
		    close.offline = true;
		    try {
			// A CommandError is swallowed here, so a failed close shows no message.
			close.exec();
		    } catch (CommandError x) {
		    }
		}
	    });
	// pack must come before center, since center reads getWidth and getHeight, which are zero
	// until the frame is laid out.
	pack();
	center(this);
    }

    void burn() {
	JFileChooser chooser = new JFileChooser();
	chooser.setDialogTitle(CDcreator.i18n("titleChooseImage"));
	// Cancel or a chooser error returns before any Burn is created, so nothing is sent to the
	// server.
	if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
	    return;
	}
	Burn burn = new Burn(chooser.getSelectedFile().getPath());
	try {
	    burn.exec();
	} catch (CommandError e) {
	    // lastResult holds the text exec prepared: for example, a reply "ERR disc full" shows as
	    // "disc full" in quotes.
	    JOptionPane.showMessageDialog(this, burn.lastResult, CDcreator.i18n("titleBurn"),
					  JOptionPane.ERROR_MESSAGE);
	}
    }

    static Icon getIcon(String name) {
	return new ImageIcon(MainWin.class.getResource("/" + name));
    }

    static void center(Window window) {
	Dimension screen = window.getToolkit().getScreenSize();
	// For a 1920x1080 screen and a 400x200 window this gives (760, 440); a window larger than the
	// screen gets a negative offset.
	window.setLocation((screen.width - window.getWidth()) / 2,
			   (screen.height - window.getHeight()) / 2);
    }
}
