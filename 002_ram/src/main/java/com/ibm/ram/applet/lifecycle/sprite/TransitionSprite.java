package com.ibm.ram.applet.lifecycle.sprite;

import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.lifecycle.model.LifecycleCanvasModel;
import com.ibm.ram.applet.visualbrowse.model.MenuItem;
import com.ibm.ram.internal.jaxb.Action;
import com.ibm.ram.internal.jaxb.ExitCondition;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * An exit condition of a state: an arrow from its state to the target state of its action,
 * labelled with the action's name. The arrow follows the states as they move. Transitions between
 * the same two states are drawn side by side; a transition back to its own state is a loop above
 * the box.
 */
public class TransitionSprite extends CanvasSprite {

	/**
	 * The sprite type this class passes to the CanvasSprite constructor.
	 */
	private static final int TYPE = 2;

	/** Distance between transitions that join the same two states. */
	private static final int SPACING = 20;

	/**
	 * Length of the arrow head's sides. setLines also grows the sprite's area by this much on
	 * every side so the head fits inside it.
	 */
	private static final int ARROW_SIZE = 9;

	/** How far from the line a click still hits it. */
	private static final float HIT_WIDTH = 8f;

	private static final Font FONT = new Font("Arial", Font.PLAIN, 11); //$NON-NLS-1$

	private static final Color LINE = new Color(0x60, 0x60, 0x60);

	private static final Color SELECTED = new Color(0x31, 0x6a, 0xc5);

	private ExitCondition condition;

	private final StateSprite start;

	private final CanvasSprite end;

	private final LifecycleCanvasModel model;

	private boolean selected = false;

	/** The path of the arrow, in canvas coordinates. */
	private Shape path;

	private Point2D arrowTip;

	private double arrowAngle;

	private Rectangle labelBounds;

	private int labelAscent;

	/**
	 * @param condition
	 *            The exit condition drawn.
	 * @param start
	 *            The state the condition belongs to.
	 * @param end
	 *            The sprite of the target state of the condition's action.
	 * @param model
	 *            The model holding the other transitions, to place this one beside them.
	 */
	public TransitionSprite(ExitCondition condition, StateSprite start, CanvasSprite end, LifecycleCanvasModel model) {
		super(TYPE, false, false);
		this.condition = condition;
		this.start = start;
		this.end = end;
		this.model = model;
	}

	public ExitCondition getCondition() {
		return condition;
	}

	public void setCondition(ExitCondition condition) {
		this.condition = condition;
	}

	/**
	 * The label is the action's title if it has one, otherwise the linked action's name, otherwise
	 * the action identifier. It is never null: an exit condition with no action gets the empty
	 * string.
	 */
	private String getLabel() {
		Link<Action> action = condition.getAction();
		String label = null;
		if (action != null) {
			if (action.getTitle() != null)
				label = JAXButil.toString(action.getTitle());
			if ((label == null || label.length() == 0) && action.isValueSet())
				label = action.getValue().getName();
			if (label == null || label.length() == 0)
				label = JAXBLinksUtil.getActionIdentifier(action);
		}
		return (label == null) ? "" : label; //$NON-NLS-1$
	}

	private static Rectangle getBounds(CanvasSprite sprite) {
		if (sprite instanceof StateSprite)
			return ((StateSprite) sprite).getBounds();
		return new Rectangle(sprite.getX(), sprite.getY(), (int) sprite.getWidth(), (int) sprite.getHeight());
	}

	/**
	 * Work out the arrow and label from the current positions of the two states, and set the
	 * sprite's position and size to the area they cover.
	 * 
	 * @param g
	 *            The graphics used to measure the label, or null.
	 * @param index
	 *            The place of this transition among those joining the same two states, or -1 to
	 *            find it in the model.
	 * @param count
	 *            The number of transitions joining the same two states, or -1 to find it in the
	 *            model.
	 */
	public void setLines(Graphics2D g, int index, int count) {
		// When this sprite is not in the model, index becomes 0 and count becomes 1, so the
		// transition is drawn on the line joining the two centers.
		if (index < 0 || count < 0) {
			List<TransitionSprite> siblings = getSiblings();
			index = Math.max(0, siblings.indexOf(this));
			count = Math.max(1, siblings.size());
		}
		Rectangle from = getBounds(start);
		// With no target sprite there is no path or label. drawImage then draws nothing,
		// intersects returns false, and the position is left as it was.
		if (end == null) {
			path = null;
			labelBounds = null;
			return;
		}
		Rectangle to = getBounds(end);
		Point2D labelAnchor;
		// A transition back to its own state is a curve above the box. Each loop is SPACING wider
		// and higher than the one before. For index 1 the offset is 20, the ends are at centerX
		// -35 and +35, and the control points are at -55 and +55, 60 above the top.
		if (end == start) {
			double offset = index * SPACING;
			double top = from.getY();
			double centerX = from.getCenterX();
			CubicCurve2D loop = new CubicCurve2D.Double(centerX - 15 - offset, top, centerX - 35 - offset, top - 40 - offset,
					centerX + 35 + offset, top - 40 - offset, centerX + 15 + offset, top);
			path = loop;
			arrowTip = loop.getP2();
			// The direction from the second control point to the end point is the curve's tangent
			// at its end, so the head points along the curve.
			arrowAngle = Math.atan2(loop.getY2() - loop.getCtrlY2(), loop.getX2() - loop.getCtrlX2());
			labelAnchor = new Point2D.Double(centerX, top - 32 - offset);
		} else {
			// the transitions between two states are spread across the line joining their centers,
			// always measured in the same direction whichever state they leave
			boolean forward = System.identityHashCode(start) < System.identityHashCode(end);
			Point2D a = new Point2D.Double(from.getCenterX(), from.getCenterY());
			Point2D b = new Point2D.Double(to.getCenterX(), to.getCenterY());
			double dx = forward ? b.getX() - a.getX() : a.getX() - b.getX();
			double dy = forward ? b.getY() - a.getY() : a.getY() - b.getY();
			// This is at least 1, so two states with the same center do not divide by zero.
			double length = Math.max(1, Math.hypot(dx, dy));
			// This centers the group on the joining line. With count 3 the offsets are -20, 0 and
			// 20; with count 2 they are -10 and 10.
			double offset = (index - (count - 1) / 2.0) * SPACING;
			// (ox, oy) is the joining direction turned a quarter turn and scaled to the offset, so
			// the line is moved sideways.
			double ox = -dy / length * offset;
			double oy = dx / length * offset;
			a.setLocation(a.getX() + ox, a.getY() + oy);
			b.setLocation(b.getX() + ox, b.getY() + oy);
			// Each end is cut where the line crosses its state's border. If the shifted line
			// misses a box, that end stays at the shifted center.
			Point2D p1 = clip(from, b, a);
			Point2D p2 = clip(to, a, b);
			path = new Line2D.Double(p1, p2);
			arrowTip = p2;
			arrowAngle = Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
			// the labels are spread along the lines so the labels of side by side transitions do
			// not cover each other
			double t = (index + 1.0) / (count + 1.0);
			// Flipping t measures the label position from the same state in both directions. For
			// count 2, t is 1/3 and 2/3.
			if (!forward)
				t = 1 - t;
			labelAnchor = new Point2D.Double(p1.getX() + t * (p2.getX() - p1.getX()), p1.getY() + t * (p2.getY() - p1.getY()));
		}

		// Without a graphics context the label is measured on a 1 by 1 scratch image. This lets
		// intersects lay the sprite out before it is first painted.
		FontMetrics metrics = (g != null) ? g.getFontMetrics(FONT)
				: new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics().getFontMetrics(FONT);
		String label = getLabel();
		// The 6 is 3 pixels of padding on each side, matching the x + 3 in drawImage. The 2 in the
		// height matches the y + 1 there.
		int labelWidth = metrics.stringWidth(label) + 6;
		int labelHeight = metrics.getHeight() + 2;
		labelAscent = metrics.getAscent();
		labelBounds = new Rectangle((int) labelAnchor.getX() - labelWidth / 2, (int) labelAnchor.getY() - labelHeight / 2,
				labelWidth, labelHeight);

		// The arrow head can reach up to ARROW_SIZE beyond the path's bounds, so the area is grown
		// by that much.
		Rectangle area = path.getBounds().union(labelBounds);
		area.grow(ARROW_SIZE, ARROW_SIZE);
		setX(area.x);
		setY(area.y);
		setTargetX(area.x);
		setTargetY(area.y);
		setCurrentWidth(area.width);
		setCurrentHeight(area.height);
	}

	/**
	 * @return The transitions of the model that join the same two states as this one, in the
	 *         order they were added.
	 */
	private List<TransitionSprite> getSiblings() {
		// Transitions in both directions between the two states are collected, so A to B and B to
		// A share one spread. Every transition element of the model is cast to TransitionSprite.
		List<TransitionSprite> siblings = new ArrayList<TransitionSprite>();
		if (model != null) {
			for (CanvasSprite sprite : model.getTransitionElements().values()) {
				TransitionSprite other = (TransitionSprite) sprite;
				if ((other.start == start && other.end == end) || (other.start == end && other.end == start))
					siblings.add(other);
			}
		}
		return siblings;
	}

	/**
	 * @return The point where the line from outside to inside crosses the border of the box, or
	 *         inside if the line does not cross it.
	 */
	private static Point2D clip(Rectangle box, Point2D outside, Point2D inside) {
		Rectangle2D r = box;
		// The edges are top, right, bottom and left. The first edge the segment crosses is used.
		double[][] edges = { { r.getMinX(), r.getMinY(), r.getMaxX(), r.getMinY() },
				{ r.getMaxX(), r.getMinY(), r.getMaxX(), r.getMaxY() }, { r.getMinX(), r.getMaxY(), r.getMaxX(), r.getMaxY() },
				{ r.getMinX(), r.getMinY(), r.getMinX(), r.getMaxY() } };
		for (double[] e : edges) {
			Point2D p = intersection(outside.getX(), outside.getY(), inside.getX(), inside.getY(), e[0], e[1], e[2], e[3]);
			if (p != null)
				return p;
		}
		return inside;
	}

	private static Point2D intersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		// d is zero when the segments are parallel or one has no length. No crossing is reported
		// then.
		double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
		if (d == 0)
			return null;
		double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / d;
		double u = -((x1 - x2) * (y1 - y3) - (y1 - y2) * (x1 - x3)) / d;
		// t and u are the positions along each segment. Both must lie in 0 to 1 for the segments
		// to cross.
		if (t < 0 || t > 1 || u < 0 || u > 1)
			return null;
		return new Point2D.Double(x1 + t * (x2 - x1), y1 + t * (y2 - y1));
	}

	/**
	 * Drawn on every paint, so the arrow follows the states.
	 */
	public boolean isBufferedElement() {
		return false;
	}

	protected void drawImage(Graphics2D g) {
		// g is translated to the sprite's position, which setLines may change, so the drawing is
		// done in canvas coordinates
		int translatedX = getX();
		int translatedY = getY();
		// The lines are worked out again on every paint and may move the sprite. The translation
		// the caller applied is therefore undone below.
		setLines(g, -1, -1);
		if (path == null)
			return;
		// A copy is used so the translation, stroke and font do not carry over to the caller's
		// graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(-translatedX, -translatedY);
		Color color = selected ? SELECTED : LINE;
		g2.setColor(color);
		g2.setStroke(new BasicStroke(selected ? 2.5f : 1.2f));
		g2.draw(path);

		double x = arrowTip.getX();
		double y = arrowTip.getY();
		// The two back corners of the head lie ARROW_SIZE behind the tip, turned PI/7 to either
		// side of the line's direction.
		int[] xs = { (int) x, (int) (x - ARROW_SIZE * Math.cos(arrowAngle - Math.PI / 7)),
				(int) (x - ARROW_SIZE * Math.cos(arrowAngle + Math.PI / 7)) };
		int[] ys = { (int) y, (int) (y - ARROW_SIZE * Math.sin(arrowAngle - Math.PI / 7)),
				(int) (y - ARROW_SIZE * Math.sin(arrowAngle + Math.PI / 7)) };
		g2.fillPolygon(xs, ys, 3);

		// A white box under the text keeps the line from running through the label.
		g2.setColor(Color.WHITE);
		g2.fillRect(labelBounds.x, labelBounds.y, labelBounds.width, labelBounds.height);
		g2.setColor(color);
		g2.setFont(selected ? FONT.deriveFont(Font.BOLD) : FONT);
		g2.drawString(getLabel(), labelBounds.x + 3, labelBounds.y + 1 + labelAscent);
		g2.dispose();
	}

	public double getWidth() {
		return getCurrentWidth();
	}

	public double getHeight() {
		return getCurrentHeight();
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public MenuItem[] getMenuItems() {
		return null;
	}

	/**
	 * A rectangle hits the transition if it touches its label or comes near its arrow.
	 */
	public boolean intersects(double x, double y, double width, double height, boolean strict) {
		// If the sprite has never been painted, the path is worked out here.
		if (path == null)
			setLines(null, -1, -1);
		if (path == null)
			return false;
		if (labelBounds.intersects(x, y, width, height))
			return true;
		// The stroke is HIT_WIDTH wide and centered on the path, so it reaches 4 pixels to each
		// side of the line.
		return new BasicStroke(HIT_WIDTH).createStrokedShape(path).intersects(x, y, width, height);
	}

	public CanvasSprite[] getHoverElements() {
		return null;
	}

	public boolean isLayoutControlledByLayoutManager() {
		return false;
	}

	public boolean isDragableElement() {
		return false;
	}

	public String getDetailsURL() {
		return null;
	}

	public String toString() {
		return getLabel();
	}
}
