package com.ibm.ram.repository.lifecycle;

import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.Workflow;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the repository's lifecycles, by identifier, while the server runs. Every save gives the
 * lifecycle a new etag; a save must name the etag of the version it was read as, so that a save
 * made over an older version is refused.
 */
public class LifecycleManager {

	/**
	 * Thrown when a lifecycle is saved over a version other than the stored one.
	 */
	public static class LifecycleConflictException extends Exception {
		private static final long serialVersionUID = 1L;

		public LifecycleConflictException(String message) {
			super(message);
		}
	}

	/**
	 * The lifecycles of the repository, by identifier (shared by all managers).
	 */
	private static final Map<String, Lifecycle> lifecycles = new HashMap<String, Lifecycle>();

	/**
	 * @return the stored lifecycle with the identifier, or null if there is none.
	 */
	public Lifecycle getLifecycle(String identifier) {
		synchronized (lifecycles) {
			return lifecycles.get(identifier);
		}
	}

	/**
	 * Stores a lifecycle. One without an identifier is new and gets one; one with an identifier
	 * must carry the etag of the stored version (none if nothing is stored under it yet). The
	 * lifecycle stored is given a new etag.
	 * 
	 * @return the lifecycle stored, with its identifier and new etag
	 * @throws LifecycleConflictException if the etag is not the one of the stored version
	 */
	public Lifecycle saveLifecycle(Lifecycle lifecycle) throws LifecycleConflictException {
		synchronized (lifecycles) {
			if (lifecycle.getIdentifier() == null || lifecycle.getIdentifier().length() == 0) {
				lifecycle.setIdentifier(UUID.randomUUID().toString());
			}
			Lifecycle stored = lifecycles.get(lifecycle.getIdentifier());
			if (stored == null ? lifecycle.getEtag() != null : !stored.getEtag().equals(lifecycle.getEtag())) {
				throw new LifecycleConflictException("The lifecycle " + lifecycle.getIdentifier() //$NON-NLS-1$
						+ " was changed since it was read"); //$NON-NLS-1$
			}
			lifecycle.setEtag(UUID.randomUUID().toString());
			lifecycles.put(lifecycle.getIdentifier(), lifecycle);
			return lifecycle;
		}
	}

	/**
	 * @return the workflow with the identifier that a stored lifecycle holds, or null if none does.
	 */
	public Workflow getWorkflow(String identifier) {
		synchronized (lifecycles) {
			for (Lifecycle lifecycle : lifecycles.values()) {
				Link<Workflow> link = lifecycle.getWorkflow();
				if (link != null && link.isValueSet() && identifier != null
						&& identifier.equals(JAXBLinksUtil.getWorkflowIdentifier(link))) {
					return link.getValue();
				}
			}
			return null;
		}
	}
}
