package com.ibm.ram.repository.lifecycle;

import com.ibm.ram.internal.jaxb.Community;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.Workflow;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
	 * @return the stored lifecycles
	 */
	public List<Lifecycle> getLifecycles() {
		synchronized (lifecycles) {
			// The list is a copy that can be walked without the lock, but the lifecycles in it are
			// the stored objects.
			return new ArrayList<Lifecycle>(lifecycles.values());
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
			// An empty identifier is treated like a missing one.
			if (lifecycle.getIdentifier() == null || lifecycle.getIdentifier().length() == 0) {
				lifecycle.setIdentifier(UUID.randomUUID().toString());
			}
			Lifecycle stored = lifecycles.get(lifecycle.getIdentifier());
			// A new identifier must come without an etag. A stored one must carry the equal etag,
			// so a null etag fails. A stored etag is never null, since every save sets one.
			if (stored == null ? lifecycle.getEtag() != null : !stored.getEtag().equals(lifecycle.getEtag())) {
				throw new LifecycleConflictException("The lifecycle " + lifecycle.getIdentifier() //$NON-NLS-1$
						+ " was changed since it was read"); //$NON-NLS-1$
			}
			// Every save gets a new etag, even when nothing changed, so any copy read earlier can
			// no longer be saved.
			lifecycle.setEtag(UUID.randomUUID().toString());
			// The caller's object itself is stored, so later changes the caller makes to it show
			// in the store.
			lifecycles.put(lifecycle.getIdentifier(), lifecycle);
			return lifecycle;
		}
	}

	/**
	 * The lifecycle a community's assets follow when no stored lifecycle is the community's: it
	 * bears the community's name and has no workflow.
	 * 
	 * @param community the community
	 * @param user the user who asks (not needed here)
	 */
	public Lifecycle getImplicitLifecycle(Link<Community> community, User user) {
		// This lifecycle is built fresh on each call and is never stored.
		Lifecycle lifecycle = new Lifecycle();
		// A community without a title gives a lifecycle without a name.
		lifecycle.setName(community.getTitle() == null ? null : JAXButil.toString(community.getTitle()));
		lifecycle.setCommunity(community);
		lifecycle.setWorkflow(new Link<Workflow>());
		return lifecycle;
	}

	/**
	 * @return the workflow with the identifier that a stored lifecycle holds, or null if none does.
	 */
	public Workflow getWorkflow(String identifier) {
		synchronized (lifecycles) {
			for (Lifecycle lifecycle : lifecycles.values()) {
				Link<Workflow> link = lifecycle.getWorkflow();
				// A null identifier finds nothing. Otherwise the first lifecycle in map order
				// whose workflow has the identifier wins.
				if (link != null && link.isValueSet() && identifier != null
						&& identifier.equals(JAXBLinksUtil.getWorkflowIdentifier(link))) {
					return link.getValue();
				}
			}
			return null;
		}
	}
}
