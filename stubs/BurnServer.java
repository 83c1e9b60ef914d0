/*
 * Stand-in for the disc-writing server, which drives real writers and is not rebuilt here.
 * Run "java stubs/BurnServer.java [port] [writers]" (defaults 4242 and 1). It listens on localhost,
 * serves one client at a time and answers one request line at a time:
 * - "burn <escaped path>" writes the file in blocks through a 1 MB buffer to each writer (here a
 *   file writer<n>.img in the temp folder), paced at about 1 MB a second, and reports progress,
 *   buffer fill, log lines and the bytes written; a "cancel" line stops it with "ERR canceled".
 *   With more than one writer every line starts with "W<n> ".
 * - "closeSession" answers "OK session_closed" and ends the connection.
 * - anything else answers "ERR unknown command"; a "cancel" outside a burn is a hint and gets none.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BurnServer {
    static final int BLOCK = 64 * 1024;
    static final int BUFFER = 1024 * 1024;
    static int writers;
    static BufferedReader in;
    static PrintStream out;

    public static void main(String[] args) throws Exception {
	int port = args.length > 0 ? Integer.parseInt(args[0]) : 4242;
	writers = args.length > 1 ? Integer.parseInt(args[1]) : 1;
	ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
	while (true) {
	    try (Socket client = server.accept()) {
		in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
		out = new PrintStream(client.getOutputStream(), true, "ISO-8859-1");
		String line;
		while ((line = in.readLine()) != null) {
		    if (line.startsWith("burn ")) {
			burn(decode(line.substring(5)));
		    } else if (line.equals("closeSession")) {
			out.print("OK session_closed\n");
			break;
		    } else if (!line.equals("cancel")) {
			out.print("ERR unknown command\n");
		    }
		}
	    }
	}
    }

    // "%hh" and "%uhhhh" back to their chars
    static String decode(String s) {
	Matcher m = Pattern.compile("%(?:u(\\p{XDigit}{4})|(\\p{XDigit}{2}))").matcher(s);
	return m.replaceAll(r -> Matcher.quoteReplacement(String.valueOf(
	    (char) Integer.parseInt(r.group(1) != null ? r.group(1) : r.group(2), 16))));
    }

    static void send(int writer, String line) {
	out.print((writers > 1 ? "W" + writer + " " : "") + line + "\n");
    }

    static void burn(String path) throws Exception {
	byte[] data;
	try {
	    data = Files.readAllBytes(Paths.get(path));
	} catch (IOException e) {
	    send(1, "ERR cannot read " + path);
	    return;
	}
	File[] files = new File[writers + 1];
	OutputStream[] sinks = new OutputStream[writers + 1];
	for (int w = 1; w <= writers; w++) {
	    files[w] = new File(System.getProperty("java.io.tmpdir"), "writer" + w + ".img");
	    sinks[w] = new FileOutputStream(files[w]);
	    send(w, "HINT Writing " + new File(path).getName());
	    send(w, "100 " + data.length);
	    send(w, "CDRECORD Starting to write " + data.length + " bytes");
	}
	// read runs ahead of written by up to BUFFER bytes, at one and a half times its pace
	int read = 0;
	int written = 0;
	while (written < data.length) {
	    if (in.ready() && "cancel".equals(in.readLine())) {
		for (int w = 1; w <= writers; w++) {
		    sinks[w].close();
		}
		send(1, "ERR canceled");
		return;
	    }
	    read = Math.min(data.length, Math.min(read + BLOCK * 3 / 2, written + BUFFER));
	    int n = Math.min(BLOCK, read - written);
	    for (int w = 1; w <= writers; w++) {
		sinks[w].write(data, written, n);
		send(w, "101 " + (written + n));
		send(w, "102 " + 100L * (read - written - n) / BUFFER);
		if ((written + n) / BUFFER > written / BUFFER || written + n == data.length) {
		    send(w, "CDRECORD " + (written + n) / 1024 + " of " + data.length / 1024
			 + " kB written");
		}
	    }
	    written += n;
	    Thread.sleep(60);
	}
	for (int w = 1; w <= writers; w++) {
	    sinks[w].close();
	    send(w, "103 1");
	    send(w, "CDRECORD Fixating...");
	}
	Thread.sleep(1000);
	for (int w = 1; w <= writers; w++) {
	    send(w, "103 0");
	    send(w, "CDRECORD Fixating done");
	    send(w, "INFO " + files[w].length() + " bytes written to CD-R(W)");
	}
	send(1, "OK burned");
    }
}
