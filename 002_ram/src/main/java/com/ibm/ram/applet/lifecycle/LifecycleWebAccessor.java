package com.ibm.ram.applet.lifecycle;

import com.ibm.ram.applet.lifecycle.controller.LifecycleCanvasController;
import com.ibm.ram.applet.lifecycle.util.JSONUtilities;
import com.ibm.ram.internal.common.data.lifecycle.VisualLifecycle;
import com.ibm.ram.internal.common.util.VisualLifecycleAccessor;
import com.ibm.ram.internal.common.util.VisualLifecycleComponentWrapper;
import com.ibm.ram.internal.jaxb.ExitCondition;
import com.ibm.ram.internal.jaxb.StateConfiguration;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * This class connects the lifecycle model to the page's JavaScript. It turns selection and save
 * events into calls on the browser window.
 */
public class LifecycleWebAccessor extends VisualLifecycleAccessor {

  private LifecycleApplet applet;

  private LifecycleCanvasController controller;

  public LifecycleWebAccessor(VisualLifecycle lifecycle, LifecycleApplet applet, URL serverURL) {
    super(lifecycle, serverURL);
    this.applet = applet;
  }

  /**
   * @param success
   *          - true if the save succeeded, false otherwise.
   * @param report
   *          - The message describing the save result.
   */
  public void saveComplete(final boolean success, final String report) {
    // The boolean is boxed to a Boolean so it can be passed as a JavaScript argument.
    Object[] args = new Object[] { success, report };
    try {
      // jsWin can be null, and the resulting exception is caught like a missing JavaScript
      // function.
      this.applet.getJsWin().call("saveComplete", args);
    }
    // Catch error in case javascript function not there
    catch (Throwable t) {
      System.err.println("Javascript error calling saveComplete");
      t.printStackTrace();
    }
  }

  /**
   * Convert the component to JSON and notify the page's javascript that the component has been selected.
   * 
   * @param component
   *          - The component that has been selected
   */
  public void selected(VisualLifecycleComponentWrapper component) {
    if (component != null) {
      String stateID;
      Object[] args = new Object[3];
      args[0] = component.getType();
      // The component types are -1 for none, 1 for a state configuration and 2 for an exit
      // condition. Other values notify nothing.
      switch (component.getType()) {
      // Nothing selected
      case -1:
        if (this.applet.getJsWin() != null) {
          args[1] = null;
          args[2] = null;
          try {
            // For "no selection" the page's selected() is called with no arguments, not with the
            // type and two nulls.
            this.applet.getJsWin().call("selected", null);
          }
          // Catch error in case javascript function not there
          catch (Throwable t) {
            System.err.println("Javascript error calling selected");
            t.printStackTrace();
          }
        }
        break;
      // State configuration
      case 1:
        StateConfiguration stateConfiguration = (StateConfiguration) component.getComponent();
        if (this.applet.getJsWin() != null) {
          // Get state identifier from href
          stateID = JAXBLinksUtil.getStateIdentifier(stateConfiguration.getState().getHref());
          args[1] = stateID;
          args[2] = JSONUtilities.stateConfigurationToJSON(stateConfiguration);
          try {
            this.applet.getJsWin().call("selected", args);
          }
          // Catch error in case javascript function not there
          catch (Throwable t) {
            System.err.println("Javascript error calling selected");
            t.printStackTrace();
          }
        }
        break;
      // Exit condition
      case 2:
        ExitCondition condition = (ExitCondition) component.getComponent();
        if (this.applet.getJsWin() != null) {
          args[1] = getTransitionIdentifier(condition);
          args[2] = JSONUtilities.conditionToJSON(condition);
          try {
            this.applet.getJsWin().call("selected", args);
          }
          // Catch error in case javascript function not there
          catch (Throwable t) {
            System.err.println("Javascript error calling selected");
            t.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * @return the controller
   */
  public LifecycleCanvasController getController() {
    return controller;
  }

  /**
   * @param controller
   *          the controller to set
   */
  public void setController(LifecycleCanvasController controller) {
    this.controller = controller;
  }

  /**
   * URL-decode the JSON of a StateConfiguration (type 1) or ExitCondition
   * (type 2) and update the lifecycle with it.
   */
  public void decodeAndUpdateComponent(int componentType, String encodedModelComponent) {
    try {
      // If decoding fails the text is parsed undecoded. A null string makes decode throw, and the
      // caller catches that.
      encodedModelComponent = URLDecoder.decode(encodedModelComponent, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    VisualLifecycleComponentWrapper visualLifecycleComponentWrapper = null;
    // Types other than 1 and 2 are ignored without any message.
    switch (componentType) {
    case 1:
      StateConfiguration stateConfig = JsonUtil.getGson().fromJson(encodedModelComponent, StateConfiguration.class);
      visualLifecycleComponentWrapper = new VisualLifecycleComponentWrapper(stateConfig);
      updateLifecycleComponent(visualLifecycleComponentWrapper);
      break;
    case 2:
      ExitCondition exitCondition = JsonUtil.getGson().fromJson(encodedModelComponent, ExitCondition.class);
      visualLifecycleComponentWrapper = new VisualLifecycleComponentWrapper(exitCondition);
      updateLifecycleComponent(visualLifecycleComponentWrapper);
      break;
    }
  }

  public void initialized() {
    // Call appletInitialized javascript
    try {
      // The call is made without a null check on jsWin, so a missing window shows up as the caught
      // error.
      this.applet.getJsWin().call("appletInitialized", null);
    }
    // Catch error just in case appletInitialized npt implemented
    catch (Throwable t) {
      System.err.println("Javascript error calling appletInitialized");
      t.printStackTrace();
    }
  }

}
