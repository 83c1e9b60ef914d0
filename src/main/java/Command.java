/*
 * Runs a command against a line-based peer: requests are written to CDcreator's output stream and
 * replies read back from its input stream. exec builds a modal dialog, starts run on a worker
 * thread, shows the dialog only if the worker outlives getDialogDelay, then waits for the worker,
 * drains any unread replies, calls showResult and throws CommandError on error or cancel.
 * openCommands counts written commands whose reply has not been read: writeCommand raises it,
 * readResult lowers it. Subclasses fill in run and the process, processHint and showResult hooks;
 * UI changes go through invokeLater and invokeAndWait.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class Command implements Runnable {

    /**
     * Each instance gets its own buttons; the constructor wires cancel to cancelCommand and OK to
     * closeDialog.
     */
    final JButton cancelButton = new JButton(i18n("cancel"));
    final Object cancelOption[] = { cancelButton };
    final String okButtonText = i18n("OK");
    final JButton okButton = new JButton(okButtonText);
    final Object okOption[] = { okButton };

    public static final int INIT    = 0; // before startup
    public static final int RUNNING = 1; // open command running
    public static final int ERROR   = 2; // last command had an ERR
    public static final int SUCCESS = 3; // last command had an OK
    public int status = INIT;

    private JDialog dialog;
    private boolean dialogIsVisible = false;
    /**
     * Shared by all commands: where the user last moved a dialog; (-1, -1) means exec centers the
     * next one.
     */
    static Point location = new Point(-1, -1);
    /**
     * Compared on close to tell whether the user moved the dialog.
     */
    private Point locationAtOpen;
    /**
     * Non-null while a title update is queued on the event thread.
     */
    private String updateTitle = null;
    protected boolean cancel = false; 

    // When set, exec() closes the main window instead of showing results
    protected boolean offline = false;

    String infoStr;
    // last string containing results or result codes
    String lastResult = "unknown";
    
    /**
     * Number from a "W<n> " prefix on the current reply line, or -1; toLog prefixes log lines with
     * it.
     */
    int writer = -1; 
    private int openCommands = 0;

    public Command() {
	cancelButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    Version.debug("show", ""+e);
		    cancelCommand();
		}
	    });
	okButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    Version.debug("show", ""+e);
		    closeDialog();
		}
	    });
	infoStr = new String();
    }

    void cancelCommand() {       
	// Only sets the flag and swaps in a waiting panel; the worker thread keeps running, and exec
	// throws CommandError after it ends.
	cancel = true;
 
	JPanel p = new JPanel();
	p.setBorder(BorderFactory.createEmptyBorder(40, 40, 40, 40));
	p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
        p.add(new JLabel(i18n("waitForCancel")));
	p.add(Box.createVerticalStrut(20));
	JProgressBar bar = new JProgressBar();
	bar.setIndeterminate(true);
        p.add(bar);
        show(p, i18n("titleWaitForCancel"));
    }

    protected void closeDialog() {
        Version.debug("show", "closeDialog()...");
        // A moved dialog's position is remembered so the next command opens at the same spot.
        invokeLater(new Runnable() {
            public void run() {
                if (dialogIsVisible) {
                    Point p = dialog.getLocation();
                    if (!p.equals(locationAtOpen)) {
                        location = p;
                    }
                    dialog.setVisible(false);
                    dialogIsVisible = false;
                }
                Version.debug("show", "closeDialog()... done");
            }
        });
    }
    
    /**
     * Placeholder content shown until the command calls show.
     */
    protected JComponent createFirstDialog() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
	p.add(Box.createVerticalGlue());
        p.add(new JLabel("Please wait..."));
	p.add(Box.createVerticalGlue());
        return p;
    }

    public final void exec() throws CommandError {
	if (CDcreator.frame == null) {
	    dialog = new JDialog();
	} else {
	    dialog = new JDialog(CDcreator.frame);
	}
        dialog.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
                    Version.debug("show", "windowClosing");
		    handleWindowEvent(e);
                }
	    });
	dialog.getContentPane().add(createFirstDialog());
	// Close clicks are routed only to handleWindowEvent, which does nothing here.
	dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	// Modal, so setVisible(true) blocks exec until closeDialog hides the dialog.
	dialog.setModal(true);
	dialog.setSize(getPreferredSize());
	if ((location.x == -1) && (location.y == -1)) {
	    MainWin.center(dialog);
	} else {
	    dialog.setLocation(location);
	}
        locationAtOpen = dialog.getLocation();
	
	Thread thread = new Thread(this);
	thread.start();
	// Short commands finish before the dialog ever appears; with the default 200 ms a command
	// ending in 150 ms shows nothing, and CloseSession raises this to 2000.
	int delay = getDialogDelay();
	if (delay > 0) {
	    try {
		thread.join(delay);
	    } catch (InterruptedException e) {
	    }
	    if (thread.isAlive()) {
		dialogIsVisible = true;
		dialog.setVisible(true);
	    }
	} else {
	    dialogIsVisible = true;
	    dialog.setVisible(true);
	}
	try {
	    thread.join();
	} catch (InterruptedException e) {
	}
        // Reads replies to commands still open so the next command does not receive stale lines;
        // readResult2 lowers the counter before reading, so the loop ends even when reads fail.
        while (openCommands > 0) {
            Version.debug("command", "close " + openCommands);
            try {
                readResult();
            } catch (IOException e) {
            }
        }
	CDcreator.setTitle(-1);
	if (offline) { // skip results.
	    CDcreator.closeMainWin();
	    return;
	}
	showResult();
	// Error is checked before cancel, but both raise the same exception.
	if (status == ERROR) {
	    throw new CommandError();
	}
  
        if (cancel) {
	    throw new CommandError();
        }    
    }

    // Writes a command and waits for its result.
    protected void execCommand(String cmd) {
	// status is INIT while writing, RUNNING while waiting, and readResult sets ERROR or SUCCESS on
	// an ERR or OK line; an IOException sets ERROR and lastResult.
	try {
	    status = INIT;
	    writeCommand(cmd);
	    status = RUNNING;
	    readResult();
	} catch(IOException e) {
	    System.out.println("execCommand: IOException");
	    status = ERROR;
	    lastResult = "error "+e.getLocalizedMessage();
	}
    }
    
    int getDialogDelay() {
	return 200;
    }

    Dimension getPreferredSize() {
	return new Dimension(600, 400);
    }
    protected void handleWindowEvent(WindowEvent e) {
    }

    String i18n(String s) {
	return CDcreator.i18n(s);
    }
    
    static void invokeAndWait(Runnable r) {
	// SwingUtilities.invokeAndWait cannot be called from the event thread, so r runs directly
	// there; exceptions from r are swallowed.
	if (SwingUtilities.isEventDispatchThread()) {
	    r.run();
	} else {
	    try {
		SwingUtilities.invokeAndWait(r);
	    } catch (Exception e) {
	    }
	}
    }
    
    static void invokeLater(Runnable r) {
	// On the event thread r runs at once rather than being queued.
	if (SwingUtilities.isEventDispatchThread()) {
	    r.run();
	} else {
	    SwingUtilities.invokeLater(r);
	}
    }

    boolean lastResultOK() {
        return (status == SUCCESS);
    }

    protected void pack() {
        invokeAndWait(new Runnable() {
                public void run() {
                    dialog.pack();
                }
            });
    }

    // parse("version 0 0 2", "version") = 0
    protected Integer parse(String str, String search) {
	try {
	    StreamTokenizer st = new StreamTokenizer(new StringReader(str));
	    if (st.nextToken() != StreamTokenizer.TT_WORD) {
		return null;
	    }
	    if (!st.sval.equals(search)) {
		return null;
	    }
	    if (st.nextToken() != StreamTokenizer.TT_NUMBER) {
		return null;
	    }
	    return new Integer((int) st.nval);
	} catch (IOException e) {
	    return null;
	}
    }

    // Returns the word at the given position after the search word.
    // parse("version 0 0 2", "version", 3) = 2
    protected Integer parse(String str, String search, int position) {
	// position counts tokens after the search word: position 0 re-parses the search word itself,
	// and too few tokens or a non-integer token give null.
	StringTokenizer st = new StringTokenizer(str, " \t");
	try {
	    String s = st.nextToken();
	    if (!s.equals(search)) {
		return null;
	    }
	    for (int i = 0; i < position; i++) {
		s = st.nextToken();
	    }
	    return new Integer(s);
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Skips the first token and returns the second if numeric: "speed 8" gives 8, "speed fast"
     * gives 0.
     */
    int parsePairStrInt(String str) throws IOException {
	StreamTokenizer st = new StreamTokenizer(new StringReader(str));
	st.nextToken();
	int type = st.nextToken(); // StreamTokenizer.TT_NUMBER(-2) or TT_WORD(-3)
	if (type != StreamTokenizer.TT_NUMBER) {
	    return 0;
	}
	return (int) st.nval;
    }
    
    protected void preloadHTMLViewer() {
        Version.debug("show", "preloadHTMLViewer()...");
        // Building an HTML label on the event thread loads Swing's HTML rendering ahead of later
        // HTML content such as the linked error text.
        invokeAndWait(new Runnable() {
                public void run() {
                    new JLabel("<html><b>Preload HTML viewer</b></html>");
                    Version.debug("show", "preloadHTMLViewer()... done");
                }
            });
    }

    // INFO strings
    void processInfo(String info) {
	// A newline separates entries; the medium replacement runs after the newest line is appended,
	// so every line gets it.
	if (infoStr.length() > 0) {
	    infoStr += "\n";
	}
	infoStr += info;
	infoStr = CDcreator.replaceAll(infoStr, "CD-R(W)", Mode.medium);
    }

    void processHint(String info) {
    }

    // All CDRECORD, CDWVERIFY, MKISOFS strings
    void processLog(String info) {
    }

    /**
     * Called on the event thread for numeric reply codes that processInternal did not take.
     */
    protected void process(int code, String text) {
    }
    
    /**
     * Runs on the reading thread; returning true skips process.
     */
    protected boolean processInternal(int code, String text) {
	return false;
    }
    
    /**
     * Reads one byte per char up to a newline or end of stream; control bytes other than tab
     * become "(n)", so a carriage return appears as "(13)". End of stream returns what was read,
     * which may be empty.
     */
    protected String readLine() throws IOException {
	StringBuffer line = new StringBuffer();
	while (true) {
	    int i = CDcreator.inStream.read();
	    if (i < 0) {
		break;
	    }
	    if (i == '\n') {
		break;
	    }
	    if (i < ' ' && i != '\t') {
		line.append("("+i+")");
            } else {
                line.append((char) i);
            }
 	}
	String s = new String(line);
	Version.debug("inStream", "<- \"" + s + "\"" );
	return s;
    }

    void readResult() throws IOException {
	// Locking the stream keeps two threads from consuming lines of one reply.
	synchronized (CDcreator.inStream) {
            readResult2();
        }
    }

    /**
     * Consumes lines until an empty line, ERR or OK ends the reply.
     */
    private void readResult2() throws IOException {
        Version.debug("command", "readResult() " + openCommands);
        openCommands--;
	while (true) {
	    String line = readLine();
	    if (line.length() == 0) {
		break;
            }

	    writer = -1; // there is no leading code
	    if (line.startsWith("W")) {
		int i = line.indexOf(" ");
		// Needs at least one character after W; "W2 OK done" sets writer 2 and leaves "OK done",
		// while a non-numeric prefix leaves the line and writer -1 unchanged.
		if (i >= 2) {
		    try {
			writer = Integer.parseInt(line.substring(1, i));
			i++; // skip the space
			while ((i < line.length()) && (line.charAt(i) <= ' ')) i++;
			line = line.substring(i);
		    } catch (Exception e) {
		    }
		}
	    }
	    
	    String cmd = line;
	    String text = "";
	    // Splits at the first space and skips further whitespace, so "INFO   ready" gives cmd INFO
	    // and text "ready".
	    int i = line.indexOf(' ');
	    if (i >= 0) {
		cmd = line.substring(0, i);
		i++; // skip the space
		while ((i < line.length()) && (line.charAt(i) <= ' ')) i++;
		text = line.substring(i);
	    }
	    
	    // interpret command code as number or internal code
	    cmd = cmd.toUpperCase();
	    if (cmd.equals("ERR")) {
		status = ERROR;
		lastResult = i18n("error_" + text.replace(' ', '_'));
		if ( lastResult.startsWith("error_")) {
		    int start = text.indexOf("http://");
		    if (start < 0) {
			lastResult = "\""+text+"\"";
		    } else {
			int end = start+1;
			while ((end < text.length()) && (text.charAt(end) != ' ')) {
			    end++;
			}
			String url = text.substring(start, end);
			lastResult = "<html>" + text.substring(0, start) + "<br>"
			    + "<a href=\"" + url + "\">" + url + "</a><br>"
			    + text.substring(end) + "</html>";
		    }
		}
		break;
	    } else if (cmd.equals("OK")) {
		status = SUCCESS;
		lastResult = i18n("success_" + text.replace(' ', '_'));
		break;
	    } else if (cmd.equals("HINT")) {
		final String finhint = text;
		// Hints are handled on the event thread, and reading waits until that finishes.
		invokeAndWait(new Runnable() {
			public void run() {
			    processHint(finhint);
			}
		    });
            } else if (cmd.equals("INFO")) {
		processInfo(text);
                continue;
	    } else if (cmd.equals("CDRECORD")
		       || cmd.equals("CDWVERIFY")
		       || cmd.equals("MKISOFS")) {
		// Tool output goes to the log, prefixed with the writer number when present.
		toLog(text);
		processLog(text);   
	    } else {
		try {
		    // numeric message code
		    final int code = Integer.parseInt(cmd);
		    final String finText = text;
                    if (!processInternal(code, finText)) {					
                        invokeAndWait(new Runnable() {
                                public void run() {
                                    process(code, finText);
                                }
                            });
                    }
		} catch (Exception e) {
                }
            }
        }
    }

    public static String removeEscChars(String str) {
	// Each escape shrinks, so the output never exceeds the input length. "%41" and "%u0041" both
	// give 'A'; bad or missing hex digits give '_'.
	char dest[] = new char[str.length()];
	int j = 0;
	int i = 0;
	while (i < str.length()) {
	    if (str.charAt(i) != '%') {
		dest[j] = str.charAt(i);
		i++;
		j++;
		continue;
	    }
	    i++; // %
	    int hex = 2;
	    if (i < str.length() && str.charAt(i) == 'u') {
		hex = 4;
		i++;
	    }
            try {
                dest[j] = (char) Integer.parseInt(str.substring(i, i + hex), 16);
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                dest[j] = '_';
            }
	    i += hex;
	    j++;
	}
	return new String(dest, 0, j);
    }

    protected void resetOpenCommands() {
        // Forgets pending replies so exec does not wait to drain them.
        openCommands = 0;
    }

    /**
     * Default work is just closing the dialog; subclasses run their command and then call
     * super.run, as CloseSession does.
     */
    public void run() {
	closeDialog();
    }

    protected void setTitle(String title) {
        // Coalesces updates: while one is queued only the text is replaced, and the queued task
        // shows the latest title. Requires exec to have created the dialog.
        synchronized (dialog) {
            if (updateTitle != null) {
                updateTitle = title;
                return;
            }
            updateTitle = title;
        }
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    synchronized (dialog) {
                        dialog.setTitle("webCDcreator - " + updateTitle);
                        updateTitle = null;
                    }
                }
            });
    }

    protected void show(JComponent component) {
	show(component, "none");
    }
    
    protected void show(JComponent component, final String title) {
	Version.debug("show", title + "...");
	if (component instanceof JOptionPane) {
	    JOptionPane jo = (JOptionPane) component;
	    Object options[] = jo.getOptions();
	    // Options that are not components become buttons that close the dialog, since plain option
	    // values would not close it here.
	    for (int i = 0; i < options.length; i++) {
		if (!(options[i] instanceof JComponent)) {
		    Version.debug("show", "option: " + options[i]);
		    options[i] = new JButton(options[i].toString());
		    ((JButton) options[i]).addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
				Version.debug("show", ""+e);
				closeDialog();
			    }
			});
		}
	    }
	    jo.setOptions(options);
	}
	invokeLater(new Runnable() {
		public void run() {
		    if (!title.equals("none")) {
			dialog.setTitle("webCDcreator - "+title);
		    }
		    dialog.getContentPane().removeAll();
		    dialog.getContentPane().add(component, BorderLayout.CENTER);
		    dialog.validate();
		    if (dialog.isVisible()) {
			dialog.repaint();
		    }
		    Dimension min = component.getMinimumSize();
		    Dimension act = dialog.getSize();
		    if (min.height > act.height) {
			act.height = min.height;
			dialog.setSize(act);
		    }
		    Version.debug("show", title + "... done");
		}
	    });
    }

    protected void showCentered(JComponent component, final String title) {
	JPanel p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
	// Glue above and below centers the component vertically.
	p.add(Box.createVerticalGlue());
	p.add(component);
	p.add(Box.createVerticalGlue());
	show(p, title);
    }
    
    public int showConfirmDialog(Object message, String title, int optionType) {
	// Owned by the command dialog so the question appears over it.
	return JOptionPane.showConfirmDialog(dialog, message, title, optionType);
    }

    public int showOptionDialog(Object message, String title, int optionType,
                               int messageType, Icon icon,
                               Object[] options, Object initialValue) {
	return JOptionPane.showOptionDialog(dialog, message, title, optionType,
                                            messageType, icon, options, initialValue);
    }

    void showResult() {
    }

    protected void sleep(int ms) {
	try {
	    Thread.sleep(ms);
	} catch (InterruptedException e) {
	}
    }

    public static String spaceToEsc(String str) {
	// Six slots per char cover the longest escape, %uhhhh.
	char dest[] = new char[6*str.length()];
	int j = 0;
	int i = 0;
	while (i < str.length()) {
	    char c = str.charAt(i);
	    // Printable ASCII except % is kept. Adding 256 forces three hex digits, so space gives
	    // 0x120 and "%20"; chars from 256 up use 65536 and four digits, so 0x20ac gives "%u20ac".
	    // Digits are lowercase.
	    if (c > 32 && c < 127 && c != '%') {
		dest[j] = c;
	    } else {
		if (c < 256) {
		    dest[j] = '%';
		    j++;
		    String hh = Integer.toHexString(256 + c);
		    dest[j] = hh.charAt(1);
		    j++;
		    dest[j] = hh.charAt(2);
		} else {
		    dest[j] = '%';
		    j++;
		    dest[j] = 'u';
		    j++;
		    String hh = Integer.toHexString(65536 + (c & 0xffff));
		    dest[j] = hh.charAt(1);
		    j++;
		    dest[j] = hh.charAt(2);
		    j++;
		    dest[j] = hh.charAt(3);
		    j++;
		    dest[j] = hh.charAt(4);
		}
	    }
	    i++;
	    j++;
	}
	return new String(dest, 0, j);
    }
    
    protected void toLog(String s) {
	if (writer < 0) {
	    Log.put(s);
	} else {
	    Log.put(writer+": "+s);
	}
    }

    protected void validate() {
	invokeAndWait(new Runnable() {
		public void run() {
		    dialog.validate();
		    dialog.repaint();
		}
	    });
    }

    protected synchronized void writeCommand(String cmd) throws IOException {
        // Counted before writing, so the count rises even when the write throws. Synchronized so
        // lines from different threads do not interleave; a newline would end the command early.
        openCommands++;
        cmd = cmd.replace('\n', ' '); // prevent line breaks in the command
	Version.debug("command", "-> \"" + cmd + "\"" + " " + openCommands);
	CDcreator.outStream.writeBytes(cmd+'\n');
    }

    protected void writeCommandIgnoreException(String cmd) {
	try {
	    writeCommand(cmd);
	} catch(IOException e) {
	}
    }

    protected void writeHint(String hint) {
	writeCommandIgnoreException(hint);
        // The count is undone so exec and readResult do not wait for a reply to the hint; the
        // guard keeps it from going negative.
        if (openCommands > 0) {
            openCommands--;
        }
    }
}
