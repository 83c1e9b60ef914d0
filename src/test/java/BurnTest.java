/*
 * Burn.exec against in-memory replies, as the main window runs it.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class BurnTest {
    /**
     * Set only when exec throws, so null means the burn ended successfully.
     */
    CommandError error;
    Object shown;
    Window result;

    /**
     * Installs the replies as in-memory streams, then runs exec on a path with a space, keeping
     * any CommandError instead of failing the test.
     */
    Burn burn(String replies) {
	CommandTest.replies(replies);
	Burn burn = new Burn("/tmp/my image.iso");
	try {
	    burn.exec();
	} catch (CommandError e) {
	    error = e;
	}
	return burn;
    }

    @Test
    public void dialogFollowsTheCodes() {
	// No reply has a W prefix, so the writer table is never built; the ERR line ends exec with a
	// CommandError.
	Burn burn = burn("HINT Writing\n100 200\n101 50\n102 70\n103 1\nERR failed\n");
	// The space in the path goes out escaped as %20.
	assertEquals("burn /tmp/my%20image.iso\n", CommandTest.sent.toString());
	BurnDialog d = burn.burnDialog;
	assertEquals("Writing", d.label.getText());
	assertEquals(200, d.bar.getMaximum());
	assertEquals(50, d.bar.getValue());
	assertEquals(70, d.bufferBar.getValue());
	assertTrue(d.bar.isIndeterminate());
	assertNull(d.table);
	assertNotNull(error);
	assertEquals("\"failed\"", burn.lastResult);
    }

    @Test
    public void tableHasARowPerWriter() {
	// Both writers share one progress bar with maximum 10, so "W1 101 10" is 10 of 10, giving
	// "100%"; rows keep the order in which writers first reported, and the writer number is stored
	// as an Integer.
	Burn burn = burn("W1 100 10\nW2 100 10\nW1 101 5\nW2 101 10\nW1 101 10\nERR x\n");
	assertEquals(2, burn.writers.getRowCount());
	assertEquals(1, burn.writers.getValueAt(0, 0));
	assertEquals("100%", burn.writers.getValueAt(0, 1));
	assertEquals(2, burn.writers.getValueAt(1, 0));
	assertEquals("100%", burn.writers.getValueAt(1, 1));
	assertNotNull(burn.burnDialog.table);
    }

    @Test
    public void detailsShowTheLogAndUpDownToggleIt() throws Exception {
	// The CDRECORD tag is dropped and the W2 prefix becomes "2: " in the log.
	final BurnDialog d = burn("W2 CDRECORD fixating\nERR x\n").burnDialog;
	assertTrue(CommandTest.logText().endsWith("2: fixating\n"));
	// The clicks run on the event thread because they change Swing components; the first button
	// shows the log, then hideBar's and showBar's second buttons remove it and restore it.
	SwingUtilities.invokeAndWait(new Runnable() {
		public void run() {
		    ((JButton) d.buttons.getComponent(0)).doClick();
		    assertTrue(d.isAncestorOf(Log.getView()));
		    ((JButton) d.hideBar.getComponent(1)).doClick();
		    assertFalse(d.isAncestorOf(Log.getView()));
		    ((JButton) d.showBar.getComponent(1)).doClick();
		    assertTrue(d.isAncestorOf(Log.getView()));
		}
	    });
    }

    @Test(timeout = 60000)
    public void cancelSendsCancelAndExecThrows() throws Exception {
	// A pipe lets the test decide when the reply arrives, so exec stays blocked reading until ERR
	// is written.
	final PipedOutputStream server = new PipedOutputStream();
	CommandTest.replies("");
	CDcreator.inStream = new PipedInputStream(server);
	final Burn burn = new Burn("/tmp/a.iso");
	Thread t = new Thread() {
		public void run() {
		    try {
			burn.exec();
		    } catch (CommandError e) {
			error = e;
		    }
		}
	    };
	t.start();
	// exec runs on another thread, so the test polls until its dialog is actually on screen.
	while (burn.burnDialog == null || !burn.burnDialog.isShowing()) {
	    Thread.sleep(50);
	}
	SwingUtilities.invokeAndWait(new Runnable() {
		public void run() {
		    burn.cancelButton.doClick();
		}
	    });
	assertEquals("burn /tmp/a.iso\ncancel\n", CommandTest.sent.toString());
	// The dialog is already detached after the click, before the server has answered.
	assertNull(burn.burnDialog.getParent());
	server.write("ERR canceled\n".getBytes());
	t.join(10000);
	assertNotNull(error);
	assertEquals("The burn was canceled.", burn.lastResult);
    }

    @Test(timeout = 60000)
    public void resultShowsEveryInfoLineWithTheMedium() throws Exception {
	// Looks for a showing dialog whose content pane holds a JOptionPane and records its message
	// and window.
	final Runnable closeResult = new Runnable() {
		public void run() {
		    for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JDialog
			    && ((JDialog) w).getContentPane().getComponentCount() > 0
			    && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
			    shown = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
			    result = w;
			}
		    }
		}
	    };
	Thread closer = new Thread() {
		public void run() {
		    while (shown == null) {
			Command.invokeAndWait(closeResult);
		    }
		    // Disposed once the modal show has begun its wait; a dispose before that is lost.
		    try {
			sleep(500);
		    } catch (InterruptedException e) {
		    }
		    result.dispose();
		}
	    };
	closer.start();
	String medium = Mode.medium;
	// Restored in finally so later tests see the previous medium even if burn throws.
	Mode.medium = "DVD";
	try {
	    burn("W1 INFO 5 bytes written to CD-R(W)\nW2 INFO 5 bytes written to CD-R(W)\nOK burned\n");
	} finally {
	    Mode.medium = medium;
	}
	closer.join(10000);
	assertNull(error);
	// Each writer's INFO line is appended after lastResult, with "CD-R(W)" replaced by the medium.
	assertEquals("The image is burned.\n5 bytes written to DVD\n5 bytes written to DVD", shown);
    }
}
