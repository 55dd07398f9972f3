package com.ibm.ram.applet.lifecycle.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.applet.common.messages.AppletMessages;
import com.ibm.ram.applet.lifecycle.LifecycleApplet;
import com.ibm.ram.applet.lifecycle.panel.LifecyclePanel;
import com.ibm.ram.applet.lifecycle.sprite.TransitionSprite;
import com.ibm.ram.internal.common.data.lifecycle.VisualLifecycle;
import com.ibm.ram.internal.common.util.VisualLifecycleAccessor;
import com.ibm.ram.internal.common.util.VisualLifecycleComponentWrapper;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The lifecycle panel builds its model from the example's lifecycle (three states, two
 * transitions) as the applet gets it in its visualLifecycle parameter. Only lightweight Swing
 * components and off-screen font metrics are used, so it runs headless.
 */
public class LifecycleCanvasModelTest {

	private static VisualLifecycleAccessor createAccessor() throws Exception {
		VisualLifecycle visualLifecycle = JsonUtil.getGson().fromJson(new InputStreamReader(
				LifecycleCanvasModelTest.class.getResourceAsStream("/com/ibm/ram/applet/lifecycle/example/lifecycle.json"), "UTF-8"), VisualLifecycle.class);
		return new VisualLifecycleAccessor(visualLifecycle, new URL("http://localhost:8080/ram/")) {
			public void selected(VisualLifecycleComponentWrapper component) {
			}

			public void saveComplete(boolean success, String report) {
			}
		};
	}

	@Test
	public void buildsOneSpritePerReachableStateAndExitCondition() throws Exception {
		LifecycleApplet.messages = new AppletMessages("com.ibm.ram.applet.lifecycle.bundles.lifecycleMessages", "en");
		LifecyclePanel panel = new LifecyclePanel(createAccessor());
		LifecycleCanvasModel model = panel.getModel();

		// depth-first from the workflow's initial state
		assertEquals(Arrays.asList("draft", "review", "approved"), new ArrayList<String>(model.getStateElements().keySet()));
		assertEquals(Arrays.asList("draft:submit", "review:approve"), new ArrayList<String>(model.getTransitionElements().keySet()));
		assertEquals(5, model.getVisibleElements().size());

		// each transition's action is resolved from the workflow, with its target state
		TransitionSprite submit = (TransitionSprite) model.getTransitionElements().get("draft:submit");
		assertEquals("review", JAXBLinksUtil.getStateIdentifier(submit.getCondition().getAction().getValue().getTargetState()));

		// states without saved coordinates are laid out left to right
		int draftX = model.getStateElements().get("draft").getX();
		int reviewX = model.getStateElements().get("review").getX();
		assertTrue(draftX < reviewX && reviewX < model.getStateElements().get("approved").getX());

		assertEquals("Example lifecycle", panel.getTitleLabel().getText());
		assertEquals("Current state: Review", panel.getStateLabel().getText());
	}

	/**
	 * A panel initialized again with a lifecycle paints the new model.
	 */
	@Test
	public void initializedAgainPaintsTheNewModel() throws Exception {
		LifecycleApplet.messages = new AppletMessages("com.ibm.ram.applet.lifecycle.bundles.lifecycleMessages", "en");
		LifecyclePanel panel = new LifecyclePanel(createAccessor());
		panel.initialize(panel.getAccessor().getLifecycle(), null);

		assertSame(panel.getModel(), panel.getPanZoomCanvas().getModel());
		assertEquals(5, panel.getPanZoomCanvas().getModel().getVisibleElements().size());
	}
}
