package pagecode.includes;

import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * The list of an asset's artifacts that pages include. The list keeps what it shows in attributes
 * of the page's view, so that it is worked out once per view.
 */
public class Artifacts {

	/**
	 * These are all the attributes the artifact list keeps in the view. One left out here would
	 * survive a reset and show old data.
	 */
	private static final String[] VIEW_ATTRIBUTES = { "artifacts", "param1", "param2", "searchableContents", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"filteredArtifacts", "currentArtifacts", "currentFilter", "currentContentSearch" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Drops what the list of the current view keeps, so that it is worked out again (after the
	 * artifacts changed).
	 */
	public static void resetArtifactAttributes() {
		UIViewRoot view = FacesContext.getCurrentInstance().getViewRoot();
		// When there is no view yet, there is nothing to drop.
		if (view != null) {
			Map<String, Object> attributes = view.getAttributes();
			for (String attribute : VIEW_ATTRIBUTES) {
				attributes.remove(attribute);
			}
		}
	}
}
