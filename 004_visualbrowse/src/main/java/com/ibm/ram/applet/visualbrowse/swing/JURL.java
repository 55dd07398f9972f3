package com.ibm.ram.applet.visualbrowse.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A link: blue text that is underlined while the mouse is over it. It carries an object, e.g. the
 * facet item it selects; what a click does is up to the mouse listeners its creator adds.
 */
public class JURL extends JLabel {

	private static final long serialVersionUID = 1L;

	private static final Color LINK = new Color(0x00, 0x33, 0x99);

	private final Object data;

	private boolean hover = false;

	/**
	 * @param text the link text
	 * @param icon an icon before the text, or null
	 * @param data the object the link carries, or null
	 * @param bold true for bold text
	 * @param listEntry true for an entry of a list, which is indented
	 */
	public JURL(String text, Icon icon, Object data, boolean bold, boolean listEntry) {
		super(text, icon, LEADING);
		this.data = data;
		setForeground(LINK);
		// Keeps the family and size of the label's font.
		setFont(getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
		if (listEntry)
			setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 2));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				setHover(true);
			}

			public void mouseExited(MouseEvent e) {
				setHover(false);
			}
		});
	}

	public Object getData() {
		return data;
	}

	/**
	 * Underline the text or not.
	 */
	public void setHover(boolean hover) {
		// Nothing changes if the state is the same, so no new font is derived.
		if (this.hover == hover)
			return;
		this.hover = hover;
		Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
		// -1 is TextAttribute's value for no underline. Only this attribute is changed, so bold
		// stays.
		attributes.put(TextAttribute.UNDERLINE, hover ? TextAttribute.UNDERLINE_ON : Integer.valueOf(-1));
		setFont(getFont().deriveFont(attributes));
	}
}
