package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.client.RAMSession;
import com.ibm.ram.internal.client.ant.tasks.RAMTask;

import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.DataType;

/**
 * Base of the Ant data types that stand for repository objects. A type gets its session from
 * itself, else from the element it is nested in, else from its task; getModel gives the client
 * object it stands for, and commitModel writes the nested elements' values to that object.
 */
public abstract class RAMDataType extends DataType {

	private RAMSession session;
	private Task task;
	private RAMDataType parent;

	public RAMSession getSession() {
		// The order is: own session, then the enclosing type's (up the parent chain), then the
		// task's. The result is null when none of these has one.
		if (session != null) {
			return session;
		}
		if (parent != null) {
			return parent.getSession();
		}
		// Only a RAMTask can supply a session. Other tasks give null.
		if (task instanceof RAMTask) {
			return ((RAMTask) task).getSession();
		}
		return null;
	}

	/**
	 * The session is also handed to the nested types.
	 */
	public void setSession(RAMSession session) {
		this.session = session;
		List children = getChildren();
		if (children != null) {
			Iterator iter = children.iterator();
			while (iter.hasNext()) {
				// The instanceof test also passes over null entries and entries that are not
				// RAMDataType, such as Reference.
				Object child = iter.next();
				if (child instanceof RAMDataType) {
					((RAMDataType) child).setSession(session);
				}
			}
		}
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public RAMDataType getParent() {
		return parent;
	}

	public void setParent(RAMDataType parent) {
		this.parent = parent;
	}

	/**
	 * @return the client object this type stands for
	 */
	public abstract Object getModel();

	/**
	 * @return the nested types (may hold nulls), or null
	 */
	public abstract List getChildren();

	/**
	 * Writes the values of the nested elements to the model; nothing by default.
	 */
	public void commitModel() {
	}
}
