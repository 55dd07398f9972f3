package com.ibm.ram.applet.upload;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal dialog that offers the files the chosen XML files refer to. Each is ticked; the user
 * unticks those that are not to be uploaded and confirms with OK.
 */
public class SuggestedFilesDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * How the dialog was closed.
	 */
	public enum Result {
		OK, CANCEL
	}

	/**
	 * Only OK changes this, so Cancel or closing the window leaves CANCEL.
	 */
	private Result result = Result.CANCEL;

	private List<File> files;

	/**
	 * Index i here matches index i in files, and getSuggestions relies on that.
	 */
	private List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();

	/**
	 * @param files
	 *            The suggested files
	 * @param parent
	 *            The folder the user chose from; the files are shown relative to it
	 */
	public SuggestedFilesDialog(List<File> files, File parent) {
		// Modal with no owner frame: setVisible(true) blocks until OK or Cancel calls dispose().
		super((Frame) null, RAMUpload.messages.getString("Suggested_Files_Title"), true); //$NON-NLS-1$
		this.files = files;
		// The separator is appended so a sibling folder with the same prefix is not cut. For
		// example, /data/x is not taken as the base of /data/xy/a.xml. A null parent shows
		// absolute paths.
		String basePath = parent != null ? parent.getAbsolutePath() + File.separator : null;

		// One column, with as many rows as there are files.
		JPanel listPanel = new JPanel(new GridLayout(0, 1));
		for (int i = 0; i < files.size(); i++) {
			String text = files.get(i).getAbsolutePath();
			if (basePath != null && text.startsWith(basePath)) {
				text = text.substring(basePath.length());
			}
			JCheckBox checkBox = new JCheckBox(text, true);
			checkBoxes.add(checkBox);
			listPanel.add(checkBox);
		}

		JButton okButton = new JButton(RAMUpload.messages.getString("OK")); //$NON-NLS-1$
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				result = Result.OK;
				dispose();
			}
		});
		JButton cancelButton = new JButton(RAMUpload.messages.getString("Cancel")); //$NON-NLS-1$
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(RAMUpload.messages.getString("Suggested_Files_Message")), BorderLayout.NORTH); //$NON-NLS-1$
		content.add(new JScrollPane(listPanel), BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(content);
		// Enter confirms with OK.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * @return OK if the user confirmed, CANCEL otherwise
	 */
	public Result getResult() {
		return result;
	}

	/**
	 * @return The suggested files the user left ticked
	 */
	public List<File> getSuggestions() {
		// A new list on each call, in the order of files. It is empty if everything was unticked.
		List<File> suggestions = new ArrayList<File>();
		for (int i = 0; i < files.size(); i++) {
			if (checkBoxes.get(i).isSelected()) {
				suggestions.add(files.get(i));
			}
		}
		return suggestions;
	}
}
