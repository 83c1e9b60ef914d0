/*
 * Builds the progress panel for a Command's dialog: a centered message label, then either a main
 * progress bar with an optional buffer bar or a scrollable table, then a row of buttons. Every
 * layout change clears the panel and rebuilds it through addMain, so whichever of bufferBar and
 * table is set decides what appears. The details button adds the shared Log view, and the up and
 * down buttons then toggle it and call pack on the parent so the dialog resizes.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;

class BurnDialog extends JPanel {
    Command parent;
    JLabel label;
    JProgressBar bar;
    /**
     * Null until setBuffer is first called; setMessage sets it back to null.
     */
    JProgressBar bufferBar = null;
    /**
     * Once set, addMain shows the table in a scroll pane instead of both bars.
     */
    JTable table = null;
    JPanel buttons;
    JPanel hideBar;
    JPanel showBar;

    BurnDialog(Command parent) {
	this.parent = parent;
	setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
	setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        label = new JLabel();
	label.setAlignmentX(Component.CENTER_ALIGNMENT);
        bar = new JProgressBar();
	bar.setStringPainted(true);

	// prepareDetails has to run first, because it creates the hideBar panel added below.
	JButton button = new JButton(i18n("details"));
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    prepareDetails();
		    removeAll();
		    addMain();
		    add(hideBar);
		    add(Log.getView());
		    parent.validate();
		}
	    });
	buttons = new JPanel();
	buttons.setLayout(new FlowLayout());
	buttons.add(button);
	
	add(Box.createVerticalGlue());
	addMain();
	add(Box.createVerticalStrut(15));
	add(buttons);
    }

    /**
     * Removing and re-adding moves the button row to the end of the panel, whatever was added
     * after it.
     */
    void addButton(JButton button) {
	buttons.add(button);
	remove(buttons);
	add(buttons);
	parent.validate();
    }

    private void addMain() {
	add(label);

	add(Box.createVerticalStrut(10));
	if (table == null) {
	    add(bar);
	    if (bufferBar != null) {
		add(Box.createVerticalStrut(10));
		add(bufferBar);
	    }
	} else {
	    JScrollPane pane = new JScrollPane(table);
	    pane.setAlignmentX(Component.CENTER_ALIGNMENT);
	    add(pane);
	}
    }

    /**
     * Keys starting with a dot get the class name prefixed, so ".buffer" is looked up as
     * "BurnDialog.buffer".
     */
    static String i18n(String key) {
	if (key.startsWith(".")) {
	    key = "BurnDialog" + key;
	}
	return CDcreator.i18n(key);
    }
    
    void prepareDetails() {

	JButton button = new JButton(MainWin.getIcon("up.png"));
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    removeAll();
		    addMain();
		    add(showBar);
		    parent.pack();
		}
	    });
	button.setPreferredSize(new Dimension(25, 25));
	hideBar = new JPanel();
	hideBar.setLayout(new BoxLayout(hideBar, BoxLayout.LINE_AXIS));
	hideBar.add(Box.createHorizontalGlue());
	hideBar.add(button);

	Log.getView().setAlignmentX(Component.CENTER_ALIGNMENT);
	Log.getView().setPreferredSize(new Dimension(400,160));

	button = new JButton(MainWin.getIcon("down.png"));
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    removeAll();
		    addMain();
		    add(hideBar);
		    add(Log.getView());
		    parent.pack();
		}
	    });
	button.setPreferredSize(new Dimension(25, 25));
	showBar = new JPanel();
	showBar.setLayout(new BoxLayout(showBar, BoxLayout.LINE_AXIS));
	showBar.add(Box.createHorizontalGlue());
	showBar.add(button);
    }
    
    public void setBuffer(int n) {
	if (bufferBar == null) {
	    // The first call creates the bar with a fixed 0 to 100 range and rebuilds the whole layout
	    // so addMain places it under the main bar; later calls only set the value.
	    bufferBar = new JProgressBar(0, 100);
	    bufferBar.setString(i18n(".buffer"));
	    bufferBar.setStringPainted(true);
	    removeAll();
	    add(Box.createVerticalGlue());
	    addMain();
	    add(Box.createVerticalStrut(15));
	    add(buttons);
	    parent.validate();
	}
	bufferBar.setValue(n);
    }

    public void setIndeterminate(boolean b) {
	bar.setIndeterminate(b);
	// The percentage text is hidden while the bar is indeterminate.
	bar.setStringPainted(!b);
    }

    public void setMessage(String msg) {
	label.setText(msg);
	if (bufferBar != null) {
	    // Dropping the buffer bar means the next setBuffer call creates and lays it out again.
	    remove(bufferBar);
	    bufferBar = null;
	    parent.validate();
	}
    }
    
    public void setRange(int min, int max) {
	bar.setMinimum(min);
	bar.setMaximum(max);
    }

    public void setProgress(int n) {
	bar.setValue(n);
	if ((bufferBar != null) && (n == bar.getMaximum())) {
	    bufferBar.setValue(0);
	}
	// getPercentComplete is a fraction of the range, so a range of 0 to 200 with value 50 sends 25
	// to the title.
	CDcreator.setTitle((int) (100*bar.getPercentComplete()));
    }

    public void setTable(JTable t) {
	table = t;
	table.setAlignmentX(Component.CENTER_ALIGNMENT);
	removeAll();
	add(Box.createVerticalGlue());
	addMain();
	add(Box.createVerticalStrut(15));
	add(buttons);
    }
}
