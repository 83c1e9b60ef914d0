/*
 * CloseSession and the reply rules of Command, against in-memory streams.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.ServerSocket;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class CommandTest {
    /**
     * Collects every byte the code sends; each replies call replaces it with an empty buffer.
     */
    static ByteArrayOutputStream sent;

    static void replies(String lines) {
	CDcreator.inStream = new ByteArrayInputStream(lines.getBytes());
	sent = new ByteArrayOutputStream();
	CDcreator.outStream = new DataOutputStream(sent);
    }

    /**
     * Calls readResult directly, so no dialog is shown and exec is not involved.
     */
    static Command read(String lines) throws IOException {
	replies(lines);
	Command c = new Command();
	c.readResult();
	return c;
    }

    static String logText() {
	// Unwraps the log's scroll pane to reach the text area inside it.
	return ((JTextArea) ((JScrollPane) Log.getView()).getViewport().getView()).getText();
    }

    @Test
    public void startConnectsAndShowsTheMainWindow() throws Exception {
	// Port 0 lets the system pick a free port, which is then passed to main as text.
	try (ServerSocket server = new ServerSocket(0)) {
	    CDcreator.main(new String[] { "localhost", "" + server.getLocalPort() });
	    server.accept().close();
	    // The empty task waits for main's invokeLater to finish building the frame.
	    SwingUtilities.invokeAndWait(new Runnable() {
		    public void run() {
		    }
		});
	    assertTrue(CDcreator.frame.isShowing());
	    assertEquals("Disc burning client", CDcreator.frame.getTitle());
	    CDcreator.frame.dispose();
	    // Reset so that setTitle in later tests finds no frame and does nothing.
	    CDcreator.frame = null;
	}
    }

    @Test
    public void closeSessionSucceedsOnOkAndThrowsOnErr() throws CommandError {
	replies("OK session_closed\n");
	CloseSession close = new CloseSession();
	close.exec();
	assertEquals("closeSession\n", sent.toString());
	assertEquals("The session is closed.", close.lastResult);

	replies("ERR unknown command\n");
	close = new CloseSession();
	try {
	    close.exec();
	    fail();
	} catch (CommandError e) {
	    assertEquals("The server does not know this command.", close.lastResult);
	}

	replies("");
	// The pipe is never connected, so writing the command throws an IOException; exec turns it
	// into a CommandError with a lastResult starting with "error ".
	CDcreator.outStream = new DataOutputStream(new PipedOutputStream());
	close = new CloseSession();
	try {
	    close.exec();
	    fail();
	} catch (CommandError e) {
	    assertTrue(close.lastResult.startsWith("error "));
	}
    }

    @Test
    public void errorTextIsLookedUpElseQuotedElseLinked() throws IOException {
	Command c = read("ERR canceled\n");
	assertEquals(Command.ERROR, c.status);
	assertEquals("The burn was canceled.", c.lastResult);
	// A known error text is replaced from the texts, an unknown one is quoted, and one holding a
	// URL becomes an HTML link.
	assertEquals("\"disc full\"", read("ERR disc full\n").lastResult);
	assertEquals("<html>see <br><a href=\"http://h/x\">http://h/x</a><br> now</html>",
		     read("ERR see http://h/x now\n").lastResult);
	c = read("OK burned\n");
	assertEquals(Command.SUCCESS, c.status);
	assertEquals("The image is burned.", c.lastResult);
    }

    @Test
    public void writerPrefixIsTakenOffAndPutInTheLog() throws IOException {
	// The "W3 " prefix becomes "3: " and the CDRECORD tag is dropped; a line without a prefix is
	// logged as it is.
	Command c = read("W3 CDRECORD track 1\nCDRECORD done\nOK burned\n");
	assertTrue(logText().endsWith("3: track 1\ndone\n"));
	assertEquals(Command.SUCCESS, c.status);
    }

    @Test
    public void execReadsTheRepliesLeftOpenButNoneForHints() throws Exception {
	replies("OK first\nOK second\n");
	Command c = new Command() {
		public void run() {
		    // The hint is sent but expects no reply, so only "OK first" is read and "OK second"
		    // stays unread in the stream.
		    writeCommandIgnoreException("first");
		    writeHint("cancel");
		    super.run();
		}
	    };
	c.exec();
	assertEquals("success_first", c.lastResult);
	assertEquals("first\ncancel\n", sent.toString());
	assertEquals("OK second\n".length(), CDcreator.inStream.available());
    }

    @Test
    public void escapesGoBothWays() {
	String s = "a b%\u00e9\u20ac";
	// Space becomes %20, the percent sign %25, U+00E9 %e9 and U+20AC %u20ac.
	assertEquals("a%20b%25%e9%u20ac", Command.spaceToEsc(s));
	assertEquals(s, Command.removeEscChars(Command.spaceToEsc(s)));
	// Both "%41" and "%u0041" give A, and the malformed "%4g" gives a single underscore.
	assertEquals("AA_", Command.removeEscChars("%41%u0041%4g"));
    }

    @Test
    public void parseHelpers() throws IOException {
	Command c = new Command();
	// Without an index the first number after the key is returned, with index 3 the third, and an
	// index past the end or another key gives null.
	assertEquals(Integer.valueOf(0), c.parse("version 0 0 2", "version"));
	assertNull(c.parse("speed 0 0 2", "version"));
	assertEquals(Integer.valueOf(2), c.parse("version 0 0 2", "version", 3));
	assertNull(c.parse("version 0 0 2", "version", 4));
	assertEquals(8, c.parsePairStrInt("speed 8"));
	// A value that is not a number gives 0.
	assertEquals(0, c.parsePairStrInt("speed fast"));
    }
}
