package com.ibm.ram.applet.lifecycle;

import com.ibm.ram.applet.common.messages.AppletMessages;
import com.ibm.ram.applet.lifecycle.model.LifecycleCanvasLayout;
import com.ibm.ram.applet.lifecycle.panel.BusyPanel;
import com.ibm.ram.applet.lifecycle.panel.LifecyclePanel;
import com.ibm.ram.applet.lifecycle.sprite.StateSprite;
import com.ibm.ram.applet.lifecycle.util.JSONUtilities;
import com.ibm.ram.internal.common.data.lifecycle.VisualLifecycle;
import com.ibm.ram.internal.jaxb.Authorization;
import com.ibm.ram.internal.jaxb.Rule;
import com.ibm.ram.internal.json.JsonUtil;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import netscape.javascript.JSObject;

public class LifecycleApplet extends JApplet {
  private static final long serialVersionUID = 1L;

  public static final String LOCALE_PARAM = "locale";

  public static final String DISPLAY_GENERAL_SETTINGS_LINK_PARAM = "editable";

  public static AppletMessages messages = null;

  private JSObject jsWin = null;

  private LifecycleWebAccessor accessor;

  private LifecyclePanel lifecyclePanel;

  private BusyPanel busyPanel;

  private URL serverURL = null;

  private final Semaphore INITILIZE_LOCK = new Semaphore(1);

  /*
   * (non-Javadoc)
   * 
   * @see java.applet.Applet#init()
   */
  public void init() {
    // The semaphore has one permit, so JavaScript calls that take it (getJSONLifecycle) wait for
    // init to finish; it is released in the finally block even when init fails.
    try {
      // Acquire Lock on initilization
      INITILIZE_LOCK.acquire();

      super.init();

      // Get a reference to the browser window
      try {
        // JSObject.getWindow can fail outside a browser page; jsWin then stays null and every
        // JavaScript callback from the accessor is skipped or caught.
        jsWin = JSObject.getWindow(this);
      }
      // This should not fail but catch just in case
      catch (Throwable wt) {
        // Do Nothing
      }

      // Load messages bundle
      messages = new AppletMessages("com.ibm.ram.applet.lifecycle.bundles.lifecycleMessages", getParameter(LOCALE_PARAM));
      // A constructor never returns null, so this fallback to "en" never runs; a bad locale has to
      // be handled inside AppletMessages.
      if (messages == null)
        messages = new AppletMessages("com.ibm.ram.applet.lifecycle.bundles.lifecycleMessages", "en");

      // Set applet background color
      setBackground(Color.white);

      // Use the system look and feel
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (ClassNotFoundException
          | InstantiationException
          | IllegalAccessException
          | UnsupportedLookAndFeelException e) {
        // Do nothing and let the default look and feel be used
      }

      // Wait for graphical object
      int i = 0;
      // Polls at most seven times, 100 ms apart (about 0.7 seconds), then goes on even if
      // getGraphics() is still null.
      while (getGraphics() == null && i++ <= 5) {
        try {
          System.out.println("Initilizing applet...");
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // ignore
        }
      }

      String visualLifecycleParam = getParameter("visualLifecycle");
      if (visualLifecycleParam == null)
        System.out.println("Using client data");
      else
        System.out.println("Using server data");

      // An absent or empty parameter means the page will push data later through loadLifecycle, so
      // only the busy panel is shown and accessor stays null.
      if (visualLifecycleParam == null || visualLifecycleParam.length() <= 0)
        // We are relying on api to populate the applet with data, so show busy
        // panel
        // until this happens.
        displayBusyPanelInternal();
      else {
        VisualLifecycle visualLifecycle = null;
        if (visualLifecycleParam != null) {
          try {
            // If decoding fails the raw parameter is parsed as is; a '+' in the value is turned
            // into a space by decoding.
            visualLifecycleParam = URLDecoder.decode(visualLifecycleParam, "UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }

          // Gson returns null for blank JSON, and displayLifecycle would then throw on the null
          // lifecycle.
          visualLifecycle = JsonUtil.getGson().fromJson(visualLifecycleParam, VisualLifecycle.class);
        }
        displayLifecycle(visualLifecycle);
      }

      // Asynchronously call appletInitialized()
      Thread javascriptThread = new Thread(new Runnable() {
        @Override
        public void run() {
          // Call appletInitialized javascript, also when no lifecycle was given and the page must
          // push one through loadLifecycle (accessor is null then)
          try {
            jsWin.call("appletInitialized", null);
          }
          // Catch error just in case appletInitialized npt implemented
          catch (Throwable t) {
            System.err.println("WARNING: The javascript function appletInitialized() is not implemented");
          }
        }
      });
      javascriptThread.start();
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    // Make sure we always release the lock once init is over
    finally {
      INITILIZE_LOCK.release();
    }
  }

  private URL getServerURL() {
    if (serverURL == null) {
      try {
        this.serverURL = new URL(getCodeBase(), "..");
      } catch (MalformedURLException e) {
        serverURL = getCodeBase();
      }
    }
    return serverURL;
  }

  /**
   * @param vlifecycle
   *          - The lifecycle to display to the user
   */
  private void displayLifecycle(VisualLifecycle vlifecycle) {

    // Populate visual lifecycle with value from Jaxb/Jackson representation of the lifecycle
    // Must be done before lifecycle is displayed
    vlifecycle.setLifecycle(vlifecycle.getLifecycle());

    // This replaces the accessor on every load, so later JavaScript calls act on the newest
    // lifecycle.
    accessor = new LifecycleWebAccessor(vlifecycle, this, getServerURL());

    // Display Lifecycle
    Runnable displayWorkflowRunnable = new Runnable() {
      public void run() {
        getContentPane().removeAll();
        boolean displayGeneralSettingsLink = "true".equals(getParameter(DISPLAY_GENERAL_SETTINGS_LINK_PARAM)) ? true
            : false;
        // The panel is sized to the applet at the moment the runnable runs. The general settings
        // link is shown only when the "editable" parameter is exactly "true".
        lifecyclePanel = new LifecyclePanel(accessor, getSize(), displayGeneralSettingsLink);
        setContentPane(lifecyclePanel);
      }
    };
    SwingUtilities.invokeLater(displayWorkflowRunnable);
  }

  /**
   * The work is queued on the Swing event thread, because the callers may be JavaScript or init
   * threads.
   */
  private void displayBusyPanelInternal() {
    // Display busy panel
    Runnable displayBusyPanelRunnable = new Runnable() {
      public void run() {
        getContentPane().removeAll();
        busyPanel = new BusyPanel(getSize());
        setContentPane(busyPanel);
      }
    };
    SwingUtilities.invokeLater(displayBusyPanelRunnable);
  }

  /*
   * (Non-Javadoc)
   * 
   * @see java.applet.Applet#start()
   */
  public void start() {
    super.start();
  }

  /*
   * (Non-Javadoc)
   * 
   * @see java.applet.Applet#stop()
   */
  public void stop() {
    super.stop();
  }

  /**
   * Get a reference to the JavaScript DOM object for the jsp containing the
   * applet
   * 
   * @return The JavaScript window object, or null if it could not be obtained
   */
  public JSObject getJsWin() {
    return jsWin;
  }

  /**
   * Display application busy panel. Method can be called from Javascript.
   */
  public void displayBusyPanel() {
    System.out.println("Display busy panel");
    try {
      // The call runs with the applet's own permissions, because calls from JavaScript carry the
      // page's reduced privileges.
      PrivilegedAction<String> privlegedAction = new PrivilegedAction<String>() {
        @Override
        public String run() {
          displayBusyPanelInternal();
          return null;
        }
      };
      AccessController.doPrivileged(privlegedAction);
    }
    // Catch error just in case
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Get stateConfiguration of exit condition. Method can be called from
   * Javascript.
   * 
   * @param exitConditionIdentifier
   *          - The identifier or state
   * @return The stateConfiguration object serialized to JSON
   */
  public String getStartingStateConfiguration(final String exitConditionIdentifier) {
    System.out.println("getStartingStateConfiguration exitConditionIdentifier=" + exitConditionIdentifier);
    // The method returns "" when the panel, the identifier or the sprite is missing, because the
    // failure is caught below.
    String startingStateConfiguration = "";
    try {
      PrivilegedAction<String> privlegedAction = new PrivilegedAction<String>() {
        @Override
        public String run() {
          // The cast assumes the element found under this identifier is a StateSprite; any other
          // element type throws, and the exception is caught.
          return JSONUtilities.stateConfigurationToJSON(((StateSprite) lifecyclePanel.getModel().getStateElements()
              .get(exitConditionIdentifier)).getStateConfiguration());
        }
      };
      startingStateConfiguration = AccessController.doPrivileged(privlegedAction);
    }
    // Catch error just in case
    catch (Throwable t) {
      t.printStackTrace();
    }
    return startingStateConfiguration;
  }

  /**
   * Update StateConfiguration or ExitCondition. Method can be called from
   * Javascript.
   * 
   * @param componentId
   *          - The type of lifecycle component (StateConfiguration or
   *          ExitCondition)
   * @param component
   *          - The StateConfiguration or ExitCondition serialized to JSON
   */
  public void updateComponent(final int componentId, final String component) {
    System.out.println("update componentId=" + componentId);
    try {
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
        @Override
        public Object run() {
          accessor.decodeAndUpdateComponent(componentId, component);
          return null;
        }
      });
    }
    // Catch error just in case
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Select a component based on it identifier.
   * 
   * @param componentIdentifier
   *          - The identifier of the component to select.
   */
  public void selectComponent(final String componentIdentifier) {
    System.out.println("Select component with identifier=" + componentIdentifier);
    try {
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
        @Override
        public Object run() {
          lifecyclePanel.getController().selectComponent(componentIdentifier);
          return null;
        }
      });
    }
    // Catch error just in case
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Load the latest saved lifecycle into the applet. Method can be called from
   * Javascript.
   * 
   * @param visualLifecycleJSON
   *          - The lifecycle serialized to JSON
   */
  public void loadLifecycle(final String visualLifecycleJSON) {
    System.out.println("load lifecycle");
    try {
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
        @Override
        public Object run() {
          // Null or empty JSON is ignored and the current display is left unchanged.
          if (visualLifecycleJSON != null && visualLifecycleJSON.length() > 0) {
            String decodedVisualLifecycleJSON = visualLifecycleJSON;
            try {
              decodedVisualLifecycleJSON = URLDecoder.decode(visualLifecycleJSON, "UTF-8");
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
            VisualLifecycle visualLifecycle = JsonUtil.getGson().fromJson(decodedVisualLifecycleJSON,
                VisualLifecycle.class);
            displayLifecycle(visualLifecycle);
          }

          return null;
        }
      });
    }
    // Catch error just in case
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Save lifecycle of the applet to the server. Method can be called from
   * Javascript.
   */
  public void saveLifecycleToServer() {
    System.out.println("save lifecycle to server");
    try {
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
        @Override
        public Object run() {
          accessor.getController().saveLifecycleToServer();
          return null;
        }
      });
    }
    // Catch error just in case
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Get the JSON representation of the lifecycle. Method can be called from
   * Javascript.
   * 
   * @return The lifecycle serialized to JSON
   */
  public String getJSONLifecycle() {
    System.out.println("get JSON Lifecycle");
    String lifecycle = "";
    try {
      PrivilegedAction<String> privlegedAction = new PrivilegedAction<String>() {
        @Override
        public String run() {
          // Only a permit that was acquired is released, so a timed out wait adds no permit.
          try {
            // Wait up to 5 seconds for initilization to complete
            if (INITILIZE_LOCK.tryAcquire(5, TimeUnit.SECONDS))
              INITILIZE_LOCK.release();
          } catch (InterruptedException e) {
            System.err.println("Attempt was made to call applet method before initilization completed");
          }
          // accessor is null until a lifecycle has been loaded, and the resulting exception makes
          // this method return "".
          return JSONUtilities.lifecycleToJSON(accessor.getLifecycle());
        }
      };
      lifecycle = AccessController.doPrivileged(privlegedAction);
    }
    // Catch error just in case
    catch (Throwable t) {
      t.printStackTrace();
    }
    return lifecycle;
  }

  /**
   * Get the name of the lifecycle. Method can be called from Javascript.
   * 
   * @return The name of the lifecycle.
   */
  public String getLifecycleName() {
    // The getters and setters below do not run through doPrivileged or catch errors. They throw to
    // the JavaScript caller if no lifecycle has been loaded.
    return accessor.getLifecycle().getName();
  }

  /**
   * Set the name of the lifecycle. Method can be called from Javascript.
   * 
   * @param name
   *          - The name of the lifecycle.
   */
  public void setLifecycleName(String name) {
    accessor.getLifecycle().setName(name);
  }

  /**
   * Get the description of the lifecycle. Method can be called from Javascript.
   * 
   * @return The description of the lifecycle.
   */
  public String getLifecycleDescription() {
    return accessor.getLifecycle().getDescription();
  }

  /**
   * Set the description of the lifecycle. Method can be called from Javascript.
   * 
   * @param description
   *          - The description of the lifecycle.
   */
  public void setLifecycleDescription(String description) {
    accessor.getLifecycle().setDescription(description);
  }

  /**
   * Get the name of the lifecycle's workflow. Method can be called from Javascript.
   * 
   * @return The name of the lifecycle's workflow.
   */
  public String getWorkflowName() {
    return accessor.getLifecycle().getWorkflow().getValue().getName();
  }

  /**
   * Get the description of the lifecycle's workflow. Method can be called from
   * Javascript.
   * 
   * @return The description of the lifecycle's workflow.
   */
  public String getWorkflowDescription() {
    return accessor.getLifecycle().getWorkflow().getValue().getDescription();
  }

  /**
   * Set whether or not the lifecycle's review board memebers should be
   * restricted from being owners of the reviewed resource. Method can be called
   * from Javascript.
   * 
   * @param value
   *          - Whether or not review board members should be restricted.
   */
  public void setRestrictOwnersFromReviewBoard(boolean value) {
    accessor.getLifecycle().setRestrictOwnerFromBoard(value);
  }

  /**
   * Determine whether or not the lifecycle's review board memebers should be
   * restricted from being owners of the reviewed resource. Method can be called
   * from Javascript.
   * 
   * @return The Boolean value indicated whether or not review board members
   *         should be restricted.
   */
  public boolean isRestrictOwnersFromReviewBoard() {
    return accessor.getLifecycle().isRestrictOwnerFromBoard();
  }

  /**
   * Set the review board members of the lifecycle. Method can be called from Javascript.
   * 
   * @param autorizationJsonArray
   *          - JSON Array of review board authorizations. Must have "name",
   *          "email" and "uuid" properties.
   */
  public void setReviewBoardMembers(final String autorizationJsonArray) {
    System.out.println("set lifecycle review board members");
    try {
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
        @Override
        public Object run() {
          String decodedAutorizationJsonArray = autorizationJsonArray;
          try {
            decodedAutorizationJsonArray = URLDecoder.decode(decodedAutorizationJsonArray, "UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          Authorization[] authorizations = JSONUtilities.JSONToAuthorizationArray(decodedAutorizationJsonArray);
          // Existing members are cleared before the parsed array is added, so the JSON replaces
          // the whole board and does not merge with it.
          accessor.getLifecycle().getReviewBoardMembers().clear();
          for (int i = 0; i < authorizations.length; i++)
            accessor.getLifecycle().getReviewBoardMembers().add(authorizations[i]);
          return null;
        }
      });
    }
    // Catch error just in case
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Get the review board members of the lifecycle. Method can be called from
   * Javascript.
   * 
   * @return JSON array of review board authorizations. Authorization object has
   *         "name", "email" and "uuid" properties.
   */
  public String getReviewBoardMembers() {
    System.out.println("get lifecycle review board members");
    String reviewBoardMembers = "";
    try {
      PrivilegedAction<String> privlegedAction = new PrivilegedAction<String>() {
        @Override
        public String run() {
          return JSONUtilities.AuthorizationArrayToJSON(accessor.getLifecycle().getReviewBoardMembers());
        }
      };
      reviewBoardMembers = AccessController.doPrivileged(privlegedAction);
    }
    // Catch error just in case
    catch (Throwable t) {
      t.printStackTrace();
    }
    return reviewBoardMembers;
  }

  /**
   * Set the lifecycle selection rule. Method can be called from Javascript.
   * 
   * @param ruleJSON
   *          - JSON object describing the rule. Must have part, comparison,
   *          value and collection properties.
   */
  public void setRule(final String ruleJSON) {
    System.out.println("set lifecycle rule");
    try {
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
        @Override
        public Object run() {
          // Unlike the other setters, ruleJSON is not URL-decoded before parsing.
          Rule rule = JSONUtilities.JSONToRule(ruleJSON);
          accessor.getLifecycle().setSelectionCondition(rule);
          return null;
        }
      });
    }
    // Catch error just in case
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Get the lifecycle selection rule object. Method can be called from Javascript.
   * 
   * @return JSON object describing the rule. Must have part, comparison, value
   *         and collection properties.
   */
  public String getRule() {
    System.out.println("get lifecycle rule");
    String rule = "";
    try {
      PrivilegedAction<String> privlegedAction = new PrivilegedAction<String>() {
        @Override
        public String run() {
          return JSONUtilities.RuleToJSON(accessor.getLifecycle().getSelectionCondition());
        }
      };
      rule = AccessController.doPrivileged(privlegedAction);
    }
    // Catch error just in case
    catch (Throwable t) {
      t.printStackTrace();
    }
    return rule;
  }

  /**
   * Return the parameter value for the given parameter name. Method can be called from
   * Javascript.
   * 
   * @param parameter
   *          The name of the parameter
   * @return The parameter value passed into the applet
   */
  public String getParameter(String parameter) {
    // First see if the parameter was passed to the applet
    String paramValue = super.getParameter(parameter);
    // Only the applet's own parameters are used; unknown names give null.
    if (paramValue != null) {
      return paramValue;
    }

    return null;
  }

  /**
   * Center the lifecycle viewport on the applet's width.
   */
  public void centerViewport() {
    System.out.println("centering lifecycle viewport");
    // The applet's current width is passed, so the result depends on the size at the time of the
    // call.
    LifecycleCanvasLayout.centerViewport(getSize().getWidth());
  }
}
