package com.ibm.ram.opensocial.base;

/**
 * Who looks at a gadget: the viewer, the owner and the gadget's module. The container hands it to
 * the gadget as a string ({@link SecureTokenService}), which the gadget sends back with its requests.
 */
public class SecureToken {

	/**
	 * Any field may be null. SecureTokenService writes null as an empty field, and it comes back
	 * as the empty string.
	 */
	private final String viewer;

	private final String owner;

	private final String moduleId;

	public SecureToken(String viewer, String owner, String moduleId) {
		this.viewer = viewer;
		this.owner = owner;
		this.moduleId = moduleId;
	}

	public String getViewer() {
		return viewer;
	}

	public String getOwner() {
		return owner;
	}

	public String getModuleId() {
		return moduleId;
	}
}
