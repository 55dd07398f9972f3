package com.ibm.ram.applet.visualbrowse.container;

import com.ibm.ram.applet.common.container.PanZoomCanvas;
import com.ibm.ram.applet.visualbrowse.controller.CanvasController;
import com.ibm.ram.applet.visualbrowse.model.FacetModel;
import com.ibm.ram.applet.visualbrowse.swing.JURL;
import com.ibm.ram.common.data.SearchFilter;
import com.ibm.ram.common.data.SearchFilterItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A cloud of a facet's items: one link per item, the bigger the more assets have it. Clicking an
 * item filters the search by it. The cloud is shown while its facet section is open; on the canvas
 * it stands at the top left of the visible area.
 */
public class TagPanel extends JPanel implements Observer {

	private static final long serialVersionUID = 1L;

	private static final int GAP = 6;

	private static final int MIN_FONT_SIZE = 10;

	private static final int MAX_FONT_SIZE = 20;

	private final FacetModel model;

	/**
	 * @param tags the facet, or null for an empty cloud
	 * @param controller gets the clicked items
	 * @param model the facet's section
	 */
	public TagPanel(SearchFilter tags, final CanvasController controller, FacetModel model) {
		super(new FlowLayout(FlowLayout.LEFT, GAP, 2));
		this.model = model;
		setBackground(Color.WHITE);
		// A null facet, or a facet with no items, gives an empty cloud.
		SearchFilterItem[] items = (tags == null || tags.getItems() == null) ? new SearchFilterItem[0] : tags.getItems();
		// max starts at 1, so the division below is never by zero, even when every count is 0.
		int max = 1;
		for (int i = 0; i < items.length; i++) {
			max = Math.max(max, items[i].getCount());
		}
		for (int i = 0; i < items.length; i++) {
			final JURL link = new JURL(items[i].getDisplayName(), null, items[i], false, false);
			// The font goes from 10 to 20 points in proportion to the count. For example, a count
			// of 5 against a max of 20 gives 10 + 10 * 5 / 20 = 12.5; the most used item gets 20.
			float size = MIN_FONT_SIZE + (MAX_FONT_SIZE - MIN_FONT_SIZE) * (float) items[i].getCount() / max;
			link.setFont(link.getFont().deriveFont(Font.PLAIN, size));
			link.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					controller.addFacetFilter((SearchFilterItem) link.getData());
				}
			});
			add(link);
		}
		setVisible(model.isVisable());
	}

	public void addNotify() {
		super.addNotify();
		// The panel observes the shared, static FacetModel only while it is displayed.
		// removeNotify drops the observer so a discarded panel is not kept alive.
		model.addObserver(this);
		setVisible(model.isVisable());
		if (getParent() instanceof PanZoomCanvas) {
			Rectangle visible = ((PanZoomCanvas) getParent()).getVisibleRect();
			// On the canvas the panel sits 10 px in from the visible top left and is at most 500
			// px wide. A view 300 wide gives 280.
			int width = Math.min(visible.width - 20, 500);
			setBorder(BorderFactory.createLineBorder(Color.GRAY));
			setBounds(visible.x + 10, visible.y + 10, width, getPreferredHeight(width));
		} else {
			setBorder(null);
		}
	}

	public void removeNotify() {
		model.deleteObserver(this);
		super.removeNotify();
	}

	public void update(Observable o, Object arg) {
		// Observers may be told off the event thread, so the visibility change is handed over to
		// it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setVisible(model.isVisable());
			}
		});
	}

	/**
	 * As wide as the view it is shown in, and as high as its wrapped rows of links.
	 */
	public Dimension getPreferredSize() {
		// Inside a scroll view the panel takes the view's width, so the links wrap to it.
		// Otherwise it keeps its own width, but no less than 200.
		int width = (getParent() instanceof JViewport && getParent().getWidth() > 0) ? getParent().getWidth() : Math.max(getWidth(), 200);
		return new Dimension(width, getPreferredHeight(width));
	}

	private int getPreferredHeight(int width) {
		// This repeats the FlowLayout wrapping, with a horizontal gap of GAP and a vertical gap of
		// 2, to find the height before layout.
		int x = GAP;
		int y = 2;
		int rowHeight = 0;
		for (Component c : getComponents()) {
			Dimension d = c.getPreferredSize();
			// A link that does not fit starts a new row unless it is the first in its row. An
			// over-wide link therefore gets a row to itself, and no empty row is left before it.
			if (x > GAP && x + d.width + GAP > width) {
				x = GAP;
				y += rowHeight + 2;
				rowHeight = 0;
			}
			x += d.width + GAP;
			rowHeight = Math.max(rowHeight, d.height);
		}
		// For example, two rows 16 high give 2 + 16 + 2 = 20, then 20 + 16 + 4 = 40.
		return y + rowHeight + 4;
	}
}
