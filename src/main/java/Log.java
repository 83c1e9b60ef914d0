/*
 * The shared log: put appends a line, getView returns the one scrollable view of it.
 */
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Log {
    private static final JTextArea text = new JTextArea();
    private static final JScrollPane view = new JScrollPane(text);

    static void put(String line) {
	text.append(line + "\n");
    }

    static JComponent getView() {
	text.setEditable(false);
	return view;
    }
}
