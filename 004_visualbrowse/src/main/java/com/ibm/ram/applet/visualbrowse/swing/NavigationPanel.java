/*
 * Builds the applet's whole Swing layout in the constructor and sends user actions to the
 * CanvasController given to setController. These actions are toolbar buttons, Enter in the URL
 * field, typing in the search field, facet title clicks and hovers, category clicks and result
 * table hovers. setController must be called before any of them fire. Changes come back through
 * observers: the facet models, the search model and the filter model notify, and the panel
 * rebuilds the matching Swing parts on the event dispatch thread with invokeLater. The controller
 * reaches the nested models, fields and status lines through the getters.
 */
package com.ibm.ram.applet.visualbrowse.swing;

import com.ibm.ram.applet.common.container.PanZoomCanvas;
import com.ibm.ram.applet.common.model.AbstractCanvasModel;
import com.ibm.ram.applet.visualbrowse.VisualBrowseApplet;
import com.ibm.ram.applet.visualbrowse.controller.CanvasController;
import com.ibm.ram.applet.visualbrowse.model.CategoryTreeModel;
import com.ibm.ram.applet.visualbrowse.model.FacetModel;
import com.ibm.ram.applet.visualbrowse.model.SearchModel;
import com.ibm.ram.applet.visualbrowse.registry.ImageRegistry;
import com.ibm.ram.internal.common.data.FacetSelectionSO;
import com.ibm.ram.internal.common.data.SearchAssetInformationSO;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The visual browse applet's panel. On the left: the search field, the filter bar, the facet
 * sections (types, communities, ratings, states, tags, categories) and the facet clouds. On the
 * right: the result table above the canvas, with a toolbar and the favorite URL field. The panel
 * works through the CanvasController given to setController.
 */
public class NavigationPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Index i is both the key of a title's message and the facet number passed to
	 * FacetModel.getFacetModel and compared with FacetModel.CATEGORIES, so this order must follow
	 * those facet numbers. FACET_CLOUDS is indexed the same way.
	 */
	private static final String[] FACET_TITLES = { "facet_types", "facet_communities", "facet_ratings", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"facet_states", "facet_tags", "facet_categories" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** The cloud shown on the canvas while the mouse is over a facet's title, 0 for none. */
	private static final int[] FACET_CLOUDS = { 2, 3, 0, 4, 1, 0 };

	/** The view position the canvas starts at. */
	private static final int CANVAS_ORIGIN = 40000;

	/**
	 * Null until setController. The listeners dereference it directly, while the facet refresh
	 * checks it before loading categories.
	 */
	private CanvasController controller;

	private final SearchModel searchModel = new SearchModel();

	private final FilterModel filterModel = new FilterModel();

	private final SearchTextField searchTextField = new SearchTextField();

	private final UrlTextField urlTextField = new UrlTextField();

	private final StatusLabel searchStatus = new StatusLabel();

	private final TableStatus tableStatus = new TableStatus();

	private final JScrollPane tagCloudScrollPane = new JScrollPane();

	private final JScrollPane typeCloudScrollPane = new JScrollPane();

	private final JScrollPane communitiesCloudScrollPane = new JScrollPane();

	private final JScrollPane statesCloudScrollPane = new JScrollPane();

	private final PanZoomCanvas searchCanvas = new PanZoomCanvas(null, null, true);

	/**
	 * Holds only the favorites. showFavoritesView swaps it into explorerScrollPane's viewport in
	 * place of searchCanvas.
	 */
	private final PanZoomCanvas favoritesCanvas = new PanZoomCanvas(null, new AbstractCanvasModel() {
	}, false);

	/**
	 * Both scroll bars are off, so the search canvas is moved only by changing the viewport's view
	 * position. showFavoritesView turns the vertical bar on for the favorites.
	 */
	private final JScrollPane explorerScrollPane = new JScrollPane(searchCanvas,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

	private final JPanel resultCardPanel = new JPanel(new BorderLayout());

	private final JSplitPane resultSplitPane;

	private final JSplitPane verticalSplitPane;

	private final JButton clearButton = new JButton(VisualBrowseApplet.messages.getString("toolbar_clear")); //$NON-NLS-1$

	private final JButton saveFavoriteButton = new JButton(VisualBrowseApplet.messages.getString("toolbar_save_favorite")); //$NON-NLS-1$

	private final JButton myFavoritesButton = new JButton(VisualBrowseApplet.messages.getString("toolbar_my_favorites")); //$NON-NLS-1$

	private final JCheckBox animateBox = new JCheckBox(VisualBrowseApplet.messages.getString("toolbar_animate"), true); //$NON-NLS-1$

	private final JTree categoryTree = new JTree(new Object[0]);

	/**
	 * Stays null until the categories facet is first opened with a controller set.
	 * loadCategoryTree then gives it a placeholder at once and the loaded model later.
	 */
	private CategoryTreeModel categoryTreeModel;

	public NavigationPanel() {
		super(new BorderLayout());
		setBackground(Color.WHITE);
		// Keeps the categories facet closed so its first refresh does not start loading the tree.
		// It runs before createFacetSection, so that refresh already sees the facet hidden.
		FacetModel.getFacetModel(FacetModel.CATEGORIES).setVisable(false);

		// left: search, filters, facets and clouds
		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
		top.setBackground(Color.WHITE);
		top.add(searchTextField);
		top.add(new FilterBar());
		top.add(searchStatus);
		JPanel facets = new JPanel();
		facets.setLayout(new BoxLayout(facets, BoxLayout.Y_AXIS));
		facets.setBackground(Color.WHITE);
		for (int i = 0; i < FACET_TITLES.length; i++) {
			facets.add(createFacetSection(i));
		}
		facets.add(Box.createVerticalGlue());
		JTabbedPane clouds = new JTabbedPane();
		clouds.addTab(VisualBrowseApplet.messages.getString("facet_tags"), tagCloudScrollPane); //$NON-NLS-1$
		clouds.addTab(VisualBrowseApplet.messages.getString("facet_types"), typeCloudScrollPane); //$NON-NLS-1$
		clouds.addTab(VisualBrowseApplet.messages.getString("facet_communities"), communitiesCloudScrollPane); //$NON-NLS-1$
		clouds.addTab(VisualBrowseApplet.messages.getString("facet_states"), statesCloudScrollPane); //$NON-NLS-1$
		// Gives the cloud tabs a fixed preferred size, so the south part of the left column stays
		// 160 pixels high while the facet list takes the rest.
		clouds.setPreferredSize(new Dimension(230, 160));
		JPanel left = new JPanel(new BorderLayout());
		left.add(top, BorderLayout.NORTH);
		left.add(new JScrollPane(facets), BorderLayout.CENTER);
		left.add(clouds, BorderLayout.SOUTH);

		// right: result table over the canvas
		JTable table = createResultTable();
		resultCardPanel.add(new JScrollPane(table), BorderLayout.CENTER);
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.add(clearButton);
		toolbar.add(saveFavoriteButton);
		toolbar.add(myFavoritesButton);
		toolbar.add(animateBox);
		toolbar.addSeparator();
		toolbar.add(urlTextField);
		JPanel canvasPanel = new JPanel(new BorderLayout());
		canvasPanel.add(toolbar, BorderLayout.NORTH);
		canvasPanel.add(explorerScrollPane, BorderLayout.CENTER);
		// Gives the search canvas the viewport it is shown in, before the view position is moved
		// below.
		searchCanvas.setViewport(explorerScrollPane.getViewport());
		// room to pan and to place sprites in every direction
		explorerScrollPane.getViewport().setViewPosition(new Point(CANVAS_ORIGIN, CANVAS_ORIGIN));
		resultSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, resultCardPanel, canvasPanel);
		resultSplitPane.setDividerLocation(150);
		JPanel right = new JPanel(new BorderLayout());
		right.add(tableStatus, BorderLayout.NORTH);
		right.add(resultSplitPane, BorderLayout.CENTER);
		// Goes through invokeLater, so the default text appears after the constructor returns.
		tableStatus.setStatus(new JLabel[] { new JLabel(VisualBrowseApplet.messages.getString("table_view_default")) }); //$NON-NLS-1$

		verticalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		// The left column starts 240 pixels wide, a little wider than the 230-pixel cloud tabs.
		verticalSplitPane.setDividerLocation(240);
		add(verticalSplitPane, BorderLayout.CENTER);

		categoryTree.setRootVisible(false);
		categoryTree.setShowsRootHandles(true);
		categoryTree.setCellRenderer(new CategoryRenderer());
		// Listeners are added last, once every component they refer to exists. They only reach the
		// controller when the user acts.
		addListeners();
	}

	/**
	 * @param controller the controller that the panel's actions go to
	 */
	public void setController(CanvasController controller) {
		this.controller = controller;
		searchCanvas.setController(controller);
		favoritesCanvas.setController(controller);
	}

	private void addListeners() {
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.clearCanvas();
			}
		});
		saveFavoriteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel returns null, and blank names are ignored. Otherwise the name is passed
				// with surrounding spaces trimmed.
				String name = JOptionPane.showInputDialog(NavigationPanel.this,
						VisualBrowseApplet.messages.getString("favorite_name_prompt")); //$NON-NLS-1$
				if (name != null && name.trim().length() > 0)
					controller.addFavorite(name.trim());
			}
		});
		myFavoritesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFavoritesView();
			}
		});
		animateBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				controller.toggleAnimation();
			}
		});
		urlTextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Enter in the URL field opens the typed text, trimmed, as a favorite.
				controller.openFavorite(urlTextField.getText().trim(), true);
			}
		});
		searchTextField.addKeyListener(new KeyAdapter() {
			// Starts empty, the same as the field right after focus clears the hint. Typing
			// therefore searches only once the text really differs.
			private String lastText = ""; //$NON-NLS-1$

			public void keyReleased(KeyEvent e) {
				// Keys that leave the text unchanged, such as arrows or Shift, do not start a new
				// search.
				if (!searchTextField.getText().equals(lastText)) {
					lastText = searchTextField.getText();
					controller.search();
				}
			}
		});
		categoryTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A click beside the rows gives a null path and is ignored, as is any click before
				// the category model exists.
				TreePath path = categoryTree.getPathForLocation(e.getX(), e.getY());
				if (path != null && categoryTreeModel != null)
					categoryTreeModel.select(path);
			}
		});
	}

	/**
	 * Show the user's favorites instead of the canvas, until the user goes back to the search.
	 */
	private void showFavoritesView() {
		// Disables the four toolbar controls and makes the search field read-only while favorites
		// are shown. The URL field stays usable.
		setEnabledToolbar(false);
		resultCardPanel.setVisible(false);
		searchTextField.setEditable(false);
		explorerScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Swaps the canvas shown in the one scroll pane; the result table is hidden rather than
		// removed.
		explorerScrollPane.getViewport().setView(favoritesCanvas);
		explorerScrollPane.getViewport().setViewPosition(new Point(0, 0));
		tableStatus.setStatus(new JLabel[] { new JLabel(VisualBrowseApplet.messages.getString("table_view_favorites")), //$NON-NLS-1$
				new JLabel(" - "), controller.getExitMyFavoritesURL() }); //$NON-NLS-1$
		// Called after the view is switched and the status line (with the controller's exit link)
		// is queued.
		controller.viewFavorites();
	}

	/**
	 * A facet section: a title that opens and closes it, and the links of the facet's items (or the
	 * category tree). While the mouse is over the title of a facet with a cloud, the cloud is shown
	 * on the canvas.
	 */
	private JPanel createFacetSection(final int facet) {
		final FacetModel model = FacetModel.getFacetModel(facet);
		// BoxLayout stretches children up to their maximum size. Capping the height at the
		// preferred height stops sections from growing, and the vertical glue after them takes the
		// spare room.
		final JPanel section = new JPanel(new BorderLayout()) {
			private static final long serialVersionUID = 1L;

			public Dimension getMaximumSize() {
				return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
			}
		};
		section.setBackground(Color.WHITE);
		final JLabel title = new JLabel();
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		title.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
				BorderFactory.createEmptyBorder(4, 2, 2, 2)));
		section.add(title, BorderLayout.NORTH);
		final JPanel links = new JPanel();
		links.setLayout(new BoxLayout(links, BoxLayout.Y_AXIS));
		links.setBackground(Color.WHITE);
		// Only the categories facet shows the shared category tree; every other facet shows its
		// list of links.
		final Component body = (facet == FacetModel.CATEGORIES) ? categoryTree : links;
		section.add(body, BorderLayout.CENTER);

		title.addMouseListener(new MouseAdapter() {
			// The cloud component that was in the tab's scroll pane when the mouse entered the
			// title. It is kept so it can be put back after the canvas has shown it.
			private Component cloud;

			public void mouseClicked(MouseEvent e) {
				controller.titlePanelClicked(facet);
			}

			public void mouseEntered(MouseEvent e) {
				if (FACET_CLOUDS[facet] > 0) {
					cloud = getCloudScrollPane(FACET_CLOUDS[facet]).getViewport().getView();
					controller.showCanvasCloud(FACET_CLOUDS[facet]);
				}
			}

			public void mouseExited(MouseEvent e) {
				if (FACET_CLOUDS[facet] > 0) {
					controller.hideCanvasCloud();
					// the cloud goes back to its tab
					JScrollPane home = getCloudScrollPane(FACET_CLOUDS[facet]);
					// Puts the cloud back only if it has been detached (no parent) and its tab is
					// still empty. A cloud that never left its tab, or has already returned, is
					// left alone.
					if (cloud != null && cloud.getParent() == null && home.getViewport().getView() == null)
						home.setViewportView(cloud);
					cloud = null;
				}
			}
		});
		final Runnable refresh = new Runnable() {
			public void run() {
				String name = VisualBrowseApplet.messages.getString(FACET_TITLES[facet]);
				// A down-pointing triangle marks an open facet and a right-pointing one a closed
				// facet.
				title.setText((model.isVisable() ? "\u25be " : "\u25b8 ") + name); //$NON-NLS-1$ //$NON-NLS-2$
				body.setVisible(model.isVisable());
				if (facet == FacetModel.CATEGORIES) {
					// The first refresh runs in the constructor with controller null, so the tree
					// loads on a later notification. That happens when the facet is open, a
					// controller is set, and no model exists yet.
					if (model.isVisable() && categoryTreeModel == null && controller != null)
						loadCategoryTree();
					categoryTree.repaint();
				} else {
					// The links are rebuilt from the model on every refresh, so earlier links
					// never pile up.
					links.removeAll();
					for (JURL url : model.getURLs()) {
						links.add(url);
					}
				}
				section.revalidate();
				section.repaint();
			}
		};
		model.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				// Models may notify from any thread; invokeLater moves the Swing changes onto the
				// event dispatch thread.
				SwingUtilities.invokeLater(refresh);
			}
		});
		// A direct first run sets the initial title and visibility before the section is added.
		refresh.run();
		return section;
	}

	/**
	 * Get the category tree from the controller (which asks the server) in the background.
	 */
	private void loadCategoryTree() {
		// The thread uses the controller current when loading starts, even if setController is
		// called again later.
		final CanvasController canvasController = controller;
		// The placeholder is set before the thread starts, so a refresh during loading does not
		// start a second load.
		categoryTreeModel = new CategoryTreeModel(null, null);
		new Thread(new Runnable() {
			public void run() {
				final CategoryTreeModel model = canvasController.getCategoryTreeModel();
				// The controller is registered to hear changes of the loaded category model, e.g.
				// selections made through select.
				model.addObserver(canvasController);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Runs on the event dispatch thread, so the renderer and click listener
						// switch to the real model together with the tree.
						categoryTreeModel = model;
						categoryTree.setModel(model.getTreeModel());
					}
				});
			}
		}).start();
	}

	/**
	 * Maps the values of FACET_CLOUDS to the cloud tabs: 1 is tags, 2 types, 3 communities, and 4
	 * or any other value states. For example, facet 0 (types) has cloud 2, so hovering its title
	 * shows typeCloudScrollPane's cloud.
	 */
	private JScrollPane getCloudScrollPane(int cloudType) {
		switch (cloudType) {
		case 1:
			return tagCloudScrollPane;
		case 2:
			return typeCloudScrollPane;
		case 3:
			return communitiesCloudScrollPane;
		default:
			return statesCloudScrollPane;
		}
	}

	private JTable createResultTable() {
		final String[] columns = { VisualBrowseApplet.messages.getString("column_on_canvas"), //$NON-NLS-1$
				VisualBrowseApplet.messages.getString("column_name"), //$NON-NLS-1$
				VisualBrowseApplet.messages.getString("column_type"), //$NON-NLS-1$
				VisualBrowseApplet.messages.getString("column_state") }; //$NON-NLS-1$
		final AbstractTableModel tableModel = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount() {
				// Read from the search model on every call, so the row count follows each new
				// result array.
				return searchModel.getResults().length;
			}

			public int getColumnCount() {
				return columns.length;
			}

			public String getColumnName(int column) {
				return columns[column];
			}

			public Class<?> getColumnClass(int column) {
				// A Boolean column is drawn and edited by JTable as a check box.
				return (column == 0) ? Boolean.class : String.class;
			}

			public boolean isCellEditable(int row, int column) {
				return column == 0;
			}

			public Object getValueAt(int row, int column) {
				SearchAssetInformationSO[] results = searchModel.getResults();
				// Guards against results that have shrunk between the table asking for the row
				// count and asking for a cell.
				if (row >= results.length)
					return null;
				switch (column) {
				case 0:
					return Boolean.valueOf(searchModel.isOnCanvas(row));
				case 1:
					return results[row].getName();
				case 2:
					return results[row].getTypeName();
				default:
					return results[row].getStateName();
				}
			}

			public void setValueAt(Object value, int row, int column) {
				// isCellEditable allows only column 0, so the value is always the check box's
				// Boolean.
				searchModel.setOnCanvas(row, ((Boolean) value).booleanValue());
			}
		};
		searchModel.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				// Only notifications without an argument reload the whole table; those with an
				// argument are ignored here.
				if (arg == null) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							tableModel.fireTableDataChanged();
						}
					});
				}
			}
		});
		final JTable table = new JTable(tableModel);
		table.getColumnModel().getColumn(0).setMaxWidth(70);
		table.addMouseMotionListener(new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				SearchAssetInformationSO[] results = searchModel.getResults();
				// rowAtPoint gives -1 below the last row, and the results may have changed, so
				// both bounds are checked.
				if (row >= 0 && row < results.length)
					controller.resultTableHover(results[row]);
			}
		});
		table.addMouseListener(new MouseAdapter() {
			public void mouseExited(MouseEvent e) {
				controller.clearResultTableHoverElement();
			}
		});
		return table;
	}

	public SearchModel getSearchModel() {
		return searchModel;
	}

	public SearchTextField getSearchTextField() {
		return searchTextField;
	}

	public UrlTextField getUrlTextField() {
		return urlTextField;
	}

	public StatusLabel getSearchStatus() {
		return searchStatus;
	}

	public TableStatus getTableStatus() {
		return tableStatus;
	}

	public FilterModel getFilterModel() {
		return filterModel;
	}

	public FacetModel getTypesModel() {
		return FacetModel.getFacetModel(FacetModel.TYPES);
	}

	public FacetModel getCommunitiesModel() {
		return FacetModel.getFacetModel(FacetModel.COMMUNITIES);
	}

	public FacetModel getRatingsModel() {
		return FacetModel.getFacetModel(FacetModel.RATINGS);
	}

	public FacetModel getStatesModel() {
		return FacetModel.getFacetModel(FacetModel.STATES);
	}

	public FacetModel getTagsModel() {
		return FacetModel.getFacetModel(FacetModel.TAGS);
	}

	public FacetModel getCategoriesModel() {
		return FacetModel.getFacetModel(FacetModel.CATEGORIES);
	}

	public JScrollPane getFilterTagCloudScrollPane() {
		return tagCloudScrollPane;
	}

	public JScrollPane getFilterTypeCloudScrollPane() {
		return typeCloudScrollPane;
	}

	public JScrollPane getFilterCommunitiesCloudScrollPane() {
		return communitiesCloudScrollPane;
	}

	public JScrollPane getFilterStatesCloudScrollPane() {
		return statesCloudScrollPane;
	}

	public PanZoomCanvas getSearchCanvas() {
		return searchCanvas;
	}

	public PanZoomCanvas getFavoritesCanvas() {
		return favoritesCanvas;
	}

	public JScrollPane getExplorerScrollPane() {
		return explorerScrollPane;
	}

	public JPanel getResultCardPanel() {
		return resultCardPanel;
	}

	public JSplitPane getResultSplitPane() {
		return resultSplitPane;
	}

	public JSplitPane getVerticalSplitPane() {
		return verticalSplitPane;
	}

	/**
	 * Enable or disable the toolbar's buttons.
	 */
	public void setEnabledToolbar(boolean enabled) {
		clearButton.setEnabled(enabled);
		saveFavoriteButton.setEnabled(enabled);
		myFavoritesButton.setEnabled(enabled);
		animateBox.setEnabled(enabled);
	}

	/**
	 * The filters of the search, shown in the filter bar. Observers are told of every change.
	 */
	public static class FilterModel extends Observable {

		private final List<JFilter> filters = new ArrayList<JFilter>();

		/**
		 * The list changes under the lock, but observers are told outside it, so their code never
		 * runs while holding it.
		 */
		public void addFilter(JFilter filter) {
			synchronized (this) {
				filters.add(filter);
			}
			setChanged();
			notifyObservers();
		}

		public void deleteFilter(JFilter filter) {
			synchronized (this) {
				// Removes that same JFilter instance. If it is absent nothing changes, but
				// observers are still told.
				filters.remove(filter);
			}
			setChanged();
			notifyObservers();
		}

		public synchronized List<JFilter> getFilters() {
			// Returns a copy, so callers can iterate while filters are added or deleted.
			return new ArrayList<JFilter>(filters);
		}

		/**
		 * @return the selected facet items of the filters
		 */
		public synchronized List<FacetSelectionSO> getAllFacetSelections() {
			List<FacetSelectionSO> selections = new ArrayList<FacetSelectionSO>();
			for (JFilter filter : filters) {
				if (filter.getFilter().getFacetSelection() != null)
					selections.add(filter.getFilter().getFacetSelection());
			}
			return selections;
		}

		/**
		 * @return the text queries of the filters
		 */
		public synchronized String[] getAllTextQueries() {
			List<String> queries = new ArrayList<String>();
			for (JFilter filter : filters) {
				// Filters with an empty text query are skipped. For example, queries "" and "java"
				// give the array ["java"].
				if (filter.getFilter().getTextQuery().length() > 0)
					queries.add(filter.getFilter().getTextQuery());
			}
			return queries.toArray(new String[queries.size()]);
		}
	}

	/**
	 * Shows the filters of the filter model.
	 */
	private class FilterBar extends JPanel implements Observer {

		private static final long serialVersionUID = 1L;

		FilterBar() {
			super(new FlowLayout(FlowLayout.LEFT, 4, 2));
			setBackground(Color.WHITE);
			setAlignmentX(LEFT_ALIGNMENT);
			filterModel.addObserver(this);
		}

		public void update(Observable o, Object arg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Rebuilt from a fresh copy of the filters on the event dispatch thread, so
					// the bar always shows the model's current list.
					removeAll();
					for (JFilter filter : filterModel.getFilters()) {
						add(filter);
					}
					revalidate();
					repaint();
				}
			});
		}

		public Dimension getMaximumSize() {
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}
	}

	/**
	 * The search field. Until it gets the focus it shows a hint, which counts as no search text;
	 * an image at its right shows whether a search runs.
	 */
	public static class SearchTextField extends JTextField {

		private static final long serialVersionUID = 1L;

		private Image backgroundImage = ImageRegistry.READY.getImage();

		SearchTextField() {
			super(VisualBrowseApplet.messages.getString("search_field_start")); //$NON-NLS-1$
			setForeground(Color.GRAY);
			setAlignmentX(LEFT_ALIGNMENT);
			// room for the image
			setBorder(BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 20)));
			addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					// Clears only the exact hint text, so text set before the first focus is kept.
					if (getText().equals(VisualBrowseApplet.messages.getString("search_field_start"))) { //$NON-NLS-1$
						setText(""); //$NON-NLS-1$
						setForeground(Color.BLACK);
					}
				}
			});
		}

		/**
		 * @param image BUSY while a search runs, READY otherwise
		 */
		public void setBackgroundImage(ImageRegistry image) {
			backgroundImage = image.getImage();
			repaint();
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// The image is a square 6 pixels shorter than the field, 4 pixels from the right edge.
			// For example, a 26-pixel-high field gets a 20 by 20 image at (width - 24, 3), inside
			// the 20-pixel right border.
			int size = getHeight() - 6;
			g.drawImage(backgroundImage, getWidth() - size - 4, 3, size, size, this);
		}

		public Dimension getMaximumSize() {
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}
	}

	/**
	 * The URL of the favorite shown on the canvas. It starts with a hint, which the first text set or
	 * typed replaces.
	 */
	public static class UrlTextField extends JTextField {

		private static final long serialVersionUID = 1L;

		private boolean initialTextCleared;

		UrlTextField() {
			super(30);
			// Calls super.setText so the hint does not go through the overridden setText, which
			// would mark it as replaced.
			super.setText(VisualBrowseApplet.messages.getString("url_field_start")); //$NON-NLS-1$
			setForeground(Color.GRAY);
			addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					// Clears the hint on focus only while it is still shown; after that, focus
					// leaves the text alone.
					if (!initialTextCleared)
						setText(""); //$NON-NLS-1$
				}
			});
		}

		/**
		 * @return true once the hint has been replaced
		 */
		public boolean isInitialTextCleared() {
			return initialTextCleared;
		}

		public void clear() {
			// Goes through the overridden setText, so clearing also counts as replacing the hint.
			setText(""); //$NON-NLS-1$
		}

		public void setText(String text) {
			// Any text set, even an empty one, marks the hint as replaced and turns the text
			// black.
			initialTextCleared = true;
			setForeground(Color.BLACK);
			super.setText(text);
		}
	}

	/**
	 * The line that tells how many assets a search found.
	 */
	public static class StatusLabel extends JLabel {

		private static final long serialVersionUID = 1L;

		StatusLabel() {
			// A single space keeps the label's height when there is no status.
			super(" "); //$NON-NLS-1$
			setAlignmentX(LEFT_ALIGNMENT);
			setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		}

		public void setStatus(String status) {
			setText(status);
		}

		/**
		 * @param count the number of assets found
		 */
		public void setStatus(int count) {
			setText(MessageFormat.format(VisualBrowseApplet.messages.getString("status_found"), Integer.valueOf(count))); //$NON-NLS-1$
		}

		/**
		 * @param count the number of assets found related to the element
		 * @param element the asset or user they are related to
		 */
		public void setStatus(int count, String element) {
			setText(MessageFormat.format(VisualBrowseApplet.messages.getString("status_found_related"), Integer.valueOf(count), element)); //$NON-NLS-1$
		}

		public void clearStatus() {
			setText(" "); //$NON-NLS-1$
		}
	}

	/**
	 * The line above the result table that tells what the table shows, with its links.
	 */
	public static class TableStatus extends JPanel {

		private static final long serialVersionUID = 1L;

		TableStatus() {
			super(new FlowLayout(FlowLayout.LEFT, 2, 2));
			setBackground(Color.WHITE);
		}

		public void setStatus(final JLabel[] labels) {
			// Safe to call from any thread; the labels are added on the event dispatch thread in
			// the order given.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					removeAll();
					for (int i = 0; i < labels.length; i++) {
						add(labels[i]);
					}
					revalidate();
					repaint();
				}
			});
		}
	}

	/**
	 * Shows a category with its number of found assets; the categories the search is filtered by are
	 * bold.
	 */
	private class CategoryRenderer extends DefaultTreeCellRenderer {

		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			TreePath path = tree.getPathForRow(row);
			if (categoryTreeModel != null && path != null) {
				// When a row has a path and the model exists, the model's label replaces the
				// default text.
				setText(categoryTreeModel.getLabel(path));
				setFont(tree.getFont().deriveFont(categoryTreeModel.isFiltered(path) ? Font.BOLD : Font.PLAIN));
			}
			return this;
		}
	}
}
