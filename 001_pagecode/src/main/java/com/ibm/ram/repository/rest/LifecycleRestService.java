package com.ibm.ram.repository.rest;

import com.ibm.ram.internal.common.util.LifecycleUtilities;
import com.ibm.ram.internal.jaxb.Action;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.ObjectFactory;
import com.ibm.ram.internal.jaxb.State;
import com.ibm.ram.internal.jaxb.Workflow;
import com.ibm.ram.internal.jaxb.atom.EntryType;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.jaxb.util.RetireWorkflow;
import com.ibm.ram.internal.rest.RAMRestException;
import com.ibm.ram.internal.rest.Request;
import com.ibm.ram.internal.rest.ResourceNotFoundException;
import com.ibm.ram.internal.rest.Response;
import com.ibm.ram.repository.lifecycle.LifecycleManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * The lifecycles (<code>internal/lifecycles</code>, <code>internal/lifecycles/&lt;id&gt;</code>)
 * and the workflows they follow (<code>internal/workflows[/&lt;id&gt;]</code>), with the
 * workflows' states and actions (<code>internal/states/&lt;workflow&gt;/&lt;id&gt;</code>,
 * <code>internal/actions/&lt;workflow&gt;/&lt;id&gt;</code>). The workflows are the retirement
 * workflow and those of the stored lifecycles. Shown to signed-in users, as the lifecycle editor
 * is.
 */
class LifecycleRestService extends RepositoryRestService {

	/** the namespace of the REST model's elements */
	private static final String NAMESPACE = "http://jazz.net/xmlns/ecalm/ram/internal/v7.2"; //$NON-NLS-1$

	LifecycleRestService(Request request) {
		super(request);
	}

	public Response doGet() {
		// Called only for its check that a user is signed in.
		getSignedInUser();
		String path = JAXBLinksUtil.removeExtension(getPath());
		// The lifecycles' href has no trailing '/'. A lifecycle is that href, '/' and its
		// URL-encoded identifier.
		String lifecycles = JAXBLinksUtil.getAssetLifecycles().getHref();
		if (path.equals(lifecycles)) {
			List<Lifecycle> all = new LifecycleManager().getLifecycles();
			List<EntryType> entries = new ArrayList<EntryType>();
			for (Lifecycle lifecycle : all) {
				entries.add(getAtomEntry(lifecycle, getBase()));
			}
			return respondList(all, entries, "Lifecycles"); //$NON-NLS-1$
		}
		if (path.startsWith(lifecycles + '/')) {
			String id = JAXButil.urlDecode(path.substring(lifecycles.length() + 1));
			Lifecycle lifecycle = new LifecycleManager().getLifecycle(id);
			if (lifecycle == null) {
				throw new ResourceNotFoundException("No lifecycle " + id); //$NON-NLS-1$
			}
			return respond(lifecycle, new ObjectFactory().createLifecyle(lifecycle),
					new EntryType[] { getAtomEntry(lifecycle, getBase()) }, lifecycle.getName());
		}
		if (path.equals(JAXBLinksUtil.getWorkflowsLink().getHref())) {
			List<Workflow> all = new ArrayList<Workflow>();
			List<EntryType> entries = new ArrayList<EntryType>();
			for (Workflow workflow : getWorkflows().values()) {
				// The JSON list holds plain copies, and the atom entries are built from the
				// workflows themselves.
				all.add(copy(new ObjectFactory().createWorkflow(workflow)));
				entries.add(JAXButil.createAtomEntry(workflow, getBase()));
			}
			return respondList(all, entries, "Workflows"); //$NON-NLS-1$
		}
		if (path.startsWith(JAXBLinksUtil.WORKFLOWS_PATH)) {
			Workflow workflow = getWorkflow(JAXBLinksUtil.getWorkflowIdentifier(path));
			// JSON gets the plain copy, and XML gets the workflow as it is.
			return respond(copy(new ObjectFactory().createWorkflow(workflow)), new ObjectFactory().createWorkflow(workflow),
					new EntryType[] { JAXButil.createAtomEntry(workflow, getBase()) }, workflow.getName());
		}
		// Only state and action paths get this far, and both carry the workflow's identifier. An
		// unknown workflow is not found.
		Workflow workflow = getWorkflow(JAXBLinksUtil.getWorkflowIdentifier(path));
		if (path.startsWith(JAXBLinksUtil.STATES_PATH)) {
			String id = JAXBLinksUtil.getStateIdentifier(path);
			State state = LifecycleUtilities.getState(workflow, id);
			if (state == null) {
				throw new ResourceNotFoundException("The workflow " + workflow.getIdentifier() + " has no state " + id); //$NON-NLS-1$ //$NON-NLS-2$
			}
			JAXBElement<State> element = new JAXBElement<State>(new QName(NAMESPACE, "state"), State.class, state); //$NON-NLS-1$
			return respond(copy(element), element, null, null);
		}
		// Any path that is not a state path is read as an action.
		String id = JAXBLinksUtil.getActionIdentifier(path);
		Action action = LifecycleUtilities.getAction(workflow, id);
		if (action == null) {
			throw new ResourceNotFoundException("The workflow " + workflow.getIdentifier() + " has no action " + id); //$NON-NLS-1$ //$NON-NLS-2$
		}
		JAXBElement<Action> element = new JAXBElement<Action>(new QName(NAMESPACE, "action"), Action.class, action); //$NON-NLS-1$
		return respond(copy(element), element, null, null);
	}

	/**
	 * A plain copy of a workflow, state or action, made through XML, for JSON: its links keep
	 * their hrefs and titles only. JSON would write the retirement workflow's, which are of classes
	 * of their own, round and round through their links (and clear link values of the objects it
	 * writes).
	 */
	private static <T> T copy(JAXBElement<T> element) {
		try {
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			// Marshalling and unmarshalling in memory drops everything the XML form doesn't hold,
			// including link values.
			JAXButil.getXMLMarshaller().marshal(element, xml);
			return JAXButil.getXMLunMarshaller().unmarshal(new StreamSource(new ByteArrayInputStream(xml.toByteArray())),
					element.getDeclaredType()).getValue();
		} catch (JAXBException e) {
			throw new RAMRestException(e);
		}
	}

	/**
	 * A lifecycle of a community is linked under the community, another under the lifecycles.
	 */
	private static EntryType getAtomEntry(Lifecycle lifecycle, String base) {
		// A lifecycle with a community gets its entry from createAtomEntry. Any other gets a link
		// under internal/lifecycles built here, with its identifier URL-encoded.
		if (lifecycle.getCommunity() != null) {
			return JAXButil.createAtomEntry(lifecycle, base);
		}
		Link<Lifecycle> link = JAXBLinksUtil.getLink(lifecycle.getName(), JAXBLinksUtil.getAssetLifecycles().getHref() + '/'
				+ JAXButil.urlEncode(lifecycle.getIdentifier()), lifecycle);
		return JAXButil.createAtomEntry(link, base);
	}

	/**
	 * @return the workflows, by identifier: the retirement workflow's and those of the lifecycles
	 */
	private static Map<String, Workflow> getWorkflows() {
		// The map is rebuilt on each call and keeps insertion order, so the retirement workflow is
		// listed first.
		Map<String, Workflow> workflows = new LinkedHashMap<String, Workflow>();
		workflows.put(RetireWorkflow.ID, RetireWorkflow.INSTANCE);
		for (Lifecycle lifecycle : new LifecycleManager().getLifecycles()) {
			Link<Workflow> link = lifecycle.getWorkflow();
			// Lifecycles whose workflow link has no value add nothing. Two lifecycles with the
			// same workflow identifier give one entry, the later one's.
			if (link != null && link.isValueSet()) {
				workflows.put(JAXBLinksUtil.getWorkflowIdentifier(link), link.getValue());
			}
		}
		return workflows;
	}

	private static Workflow getWorkflow(String id) {
		Workflow workflow = getWorkflows().get(id);
		if (workflow == null) {
			throw new ResourceNotFoundException("No workflow " + id); //$NON-NLS-1$
		}
		return workflow;
	}
}
