/*
 * Stand-in for the IdML toolkit (com.ibm.dl.*), which has no served package; it writes the IdML
 * book's XML itself. IDML_SoftwareImage is the CDM class app.SoftwareImage: an installable image,
 * here an asset version.
 */
package com.ibm.dl.schema.cdm.app;

import com.ibm.dl.production.IDMLAttribute;
import com.ibm.dl.production.IDMLManagedElement;

public class IDML_SoftwareImage extends IDMLManagedElement {

	public IDML_SoftwareImage(String id) {
		super("cdm:app.SoftwareImage", id);
	}

	public void setAttributeImageName(String value) {
		addAttribute(new IDMLAttribute("cdm:ImageName", value));
	}

	public void setAttributeImageVersion(String value) {
		addAttribute(new IDMLAttribute("cdm:ImageVersion", value));
	}

	public void setAttributeLabel(String value) {
		addAttribute(new IDMLAttribute("cdm:Label", value));
	}

	public void setAttributeDescription(String value) {
		addAttribute(new IDMLAttribute("cdm:Description", value));
	}
}
