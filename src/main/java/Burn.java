/*
 * Burns an image: shows a BurnDialog with the cancel button, sends "burn <escaped path>" and feeds
 * the dialog from the replies. With several writers a table shows each writer's progress.
 */
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class Burn extends Command {
    String path;
    BurnDialog burnDialog;
    /**
     * One row per writer: its number and percentage; null until a progress line carries a writer.
     */
    DefaultTableModel writers = null;

    Burn(String path) {
	this.path = path;
    }

    public void run() {
	burnDialog = new BurnDialog(this);
	burnDialog.addButton(cancelButton);
	show(burnDialog, i18n("titleBurn"));
	execCommand("burn " + spaceToEsc(path));
	super.run();
    }

    void cancelCommand() {
	super.cancelCommand();
	writeHint("cancel");
    }

    void processHint(String info) {
	burnDialog.setMessage(info);
    }

    // 100 <max>, 101 <n>, 102 <buffer percent>, 103 1|0 (indeterminate on or off)
    protected void process(int code, String text) {
	int n = Integer.parseInt(text);
	if (code == 100) {
	    burnDialog.setRange(0, n);
	} else if (code == 101) {
	    burnDialog.setProgress(n);
	    if (writer >= 0) {
		showWriter((int) (100 * burnDialog.bar.getPercentComplete()));
	    }
	} else if (code == 102) {
	    burnDialog.setBuffer(n);
	} else if (code == 103) {
	    burnDialog.setIndeterminate(n == 1);
	}
    }

    void showWriter(int percent) {
	if (writers == null) {
	    writers = new DefaultTableModel(new Object[] { i18n("writer"), i18n("progress") }, 0);
	    burnDialog.setTable(new JTable(writers));
	    validate();
	}
	for (int row = 0; row < writers.getRowCount(); row++) {
	    if (writers.getValueAt(row, 0).equals(writer)) {
		writers.setValueAt(percent + "%", row, 1);
		return;
	    }
	}
	writers.addRow(new Object[] { writer, percent + "%" });
    }

    void showResult() {
	if (lastResultOK()) {
	    JOptionPane.showMessageDialog(CDcreator.frame, lastResult + "\n" + infoStr,
					  i18n("titleBurn"), JOptionPane.INFORMATION_MESSAGE);
	}
    }
}
