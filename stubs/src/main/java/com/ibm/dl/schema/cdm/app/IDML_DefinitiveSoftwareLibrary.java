/*
 * Stand-in for the IdML toolkit (com.ibm.dl.*), which has no served package; it writes the IdML
 * book's XML itself. IDML_DefinitiveSoftwareLibrary is the CDM class app.DefinitiveSoftwareLibrary:
 * the library that stores the software images.
 */
package com.ibm.dl.schema.cdm.app;

import com.ibm.dl.production.IDMLAttribute;
import com.ibm.dl.production.IDMLManagedElement;

public class IDML_DefinitiveSoftwareLibrary extends IDMLManagedElement {

	public IDML_DefinitiveSoftwareLibrary(String id) {
		super("cdm:app.DefinitiveSoftwareLibrary", id);
	}

	public void setAttributeName(String value) {
		addAttribute(new IDMLAttribute("cdm:Name", value));
	}

	public void setAttributeLabel(String value) {
		addAttribute(new IDMLAttribute("cdm:Label", value));
	}

	public void setAttributeDisplayName(String value) {
		addAttribute(new IDMLAttribute("cdm:DisplayName", value));
	}
}
