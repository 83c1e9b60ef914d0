/*
 * The start: "java -jar cdcreator.jar [host] [port]" connects to the disc-writing server and opens
 * the main window. Holds the connection's streams, the main window and the texts of
 * CDcreator.properties.
 */
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class CDcreator {
    static InputStream inStream;
    static DataOutputStream outStream;
    static MainWin frame;
    private static Socket socket;
    private static final Properties texts = new Properties();

    static {
	try (InputStream in = CDcreator.class.getResourceAsStream("/CDcreator.properties")) {
	    texts.load(in);
	} catch (IOException e) {
	}
    }

    public static void main(String[] args) throws IOException {
	String host = args.length > 0 ? args[0] : "localhost";
	int port = args.length > 1 ? Integer.parseInt(args[1]) : 4242;
	socket = new Socket(host, port);
	inStream = new BufferedInputStream(socket.getInputStream());
	outStream = new DataOutputStream(socket.getOutputStream());
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    frame = new MainWin();
		    frame.setVisible(true);
		}
	    });
    }

    /**
     * A missing key gives the key itself.
     */
    static String i18n(String key) {
	return texts.getProperty(key, key);
    }

    /**
     * Puts the percentage in front of the main window's title; -1 restores the plain title.
     */
    static void setTitle(int percent) {
	if (frame != null) {
	    frame.setTitle((percent < 0 ? "" : percent + "% - ") + i18n("title"));
	}
    }

    static void closeMainWin() {
	frame.dispose();
	try {
	    socket.close();
	} catch (IOException e) {
	}
	System.exit(0);
    }

    static String replaceAll(String text, String from, String to) {
	return text.replace(from, to);
    }
}
