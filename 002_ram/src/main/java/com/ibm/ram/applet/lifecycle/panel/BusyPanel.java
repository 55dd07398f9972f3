package com.ibm.ram.applet.lifecycle.panel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shown while the applet waits for the page to give it a lifecycle: a moving progress bar in the
 * middle of a white panel.
 */
public class BusyPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * @param size
	 *            The size of the panel, or null.
	 */
	public BusyPanel(Dimension size) {
		// GridBagLayout with default constraints keeps the single progress bar centered.
		super(new GridBagLayout());
		setBackground(Color.WHITE);
		if (size != null)
			setSize(size);
		JProgressBar progressBar = new JProgressBar();
		// Indeterminate, because the wait has no known length.
		progressBar.setIndeterminate(true);
		add(progressBar);
	}
}
