package com.ibm.ram.repository.tasks;

import com.ibm.ram.internal.common.util.ActivityTypes;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.audit.ActivityManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The users' to-dos, held in memory while the server runs. Creating and completing a to-do are
 * recorded as activities.
 */
public class TODOManager {

	/**
	 * Created when the class loads. The list and lastId are guarded by the synchronized methods.
	 */
	private static final TODOManager instance = new TODOManager();

	private final List<TODOObject> todos = new ArrayList<TODOObject>();

	/**
	 * The last id given out. Ids start at 1 and are never reused, even after a to-do is deleted.
	 */
	private int lastId;

	private TODOManager() {
	}

	public static TODOManager getInstance() {
		return instance;
	}

	/**
	 * Asks users to do something.
	 * 
	 * @param originator the user who asks
	 * @param type what kind of to-do it is
	 * @param link the page where it is done, from the server's path
	 * @param message what is asked, as a stored message
	 * @param assignees the users asked
	 * @param asset the asset the to-do is about, or null
	 * @return the to-do
	 * @throws IRepositoryAccess.EntryAlreadyExistsException if the user already asks the same and
	 *             it is not completed
	 */
	public synchronized TODOObject createToDo(IUser originator, int type, String link, String message,
			IUser[] assignees, IAsset asset) throws IRepositoryAccess.EntryAlreadyExistsException {
		// A duplicate is an open to-do with the same type, originator, link and stored message.
		// Assignees are not compared, and completed to-dos never count as duplicates.
		for (TODOObject todo : todos) {
			if (!todo.isCompleted() && todo.getType() == type && todo.getOriginator().equals(originator.getUid())
					&& todo.getLink().equals(link) && todo.getStoredMessage().equals(message)) {
				throw new IRepositoryAccess.EntryAlreadyExistsException("The to-do " + link + " is already asked for"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Only the uids are kept. An empty array gives a to-do that nobody can complete.
		String[] uids = new String[assignees.length];
		for (int i = 0; i < uids.length; i++) {
			uids[i] = assignees[i].getUid();
		}
		// lastId is increased before it is used, so the first to-do gets id 1.
		TODOObject todo = new TODOObject(++lastId, type, originator.getUid(), link, message, uids);
		todos.add(todo);
		// The activity holds the formatted message text, not the stored form.
		ActivityManager.getInstance().recordActivity(ActivityTypes.METRIC_TYPE_TODO_SUBMIT, originator, todo.getMessage());
		return todo;
	}

	/**
	 * @return the to-dos the user is asked to do and has not completed, oldest first
	 */
	public synchronized TODOObject[] getMyToDos(IUser user) {
		List<TODOObject> found = new ArrayList<TODOObject>();
		for (TODOObject todo : todos) {
			if (!todo.isCompleted() && todo.isAssignedTo(user.getUid())) {
				found.add(todo);
			}
		}
		return found.toArray(new TODOObject[found.size()]);
	}

	/**
	 * @return the to-dos the user asked for, completed or not, oldest first
	 */
	public synchronized TODOObject[] getMyOriginatedToDos(IUser user) {
		List<TODOObject> found = new ArrayList<TODOObject>();
		for (TODOObject todo : todos) {
			if (todo.getOriginator().equals(user.getUid())) {
				found.add(todo);
			}
		}
		return found.toArray(new TODOObject[found.size()]);
	}

	/**
	 * Stores a to-do's changes: its completion is recorded.
	 * 
	 * @throws RAMEntitlementException if the user is not asked to do it
	 */
	synchronized void update(TODOObject todo, IUser user) {
		// Only assignees may store changes; the originator may not, unless also assigned.
		if (!todo.isAssignedTo(user.getUid())) {
			throw new RAMEntitlementException(user.getUid(), 0, "User " + user.getUid() + " is not asked to do " //$NON-NLS-1$ //$NON-NLS-2$
					+ todo.getLink());
		}
		// The completion is recorded on every update of a completed to-do, not only the first.
		if (todo.isCompleted()) {
			ActivityManager.getInstance().recordActivity(ActivityTypes.METRIC_TYPE_TODO_COMPLETE, user,
					todo.getComments());
		}
	}

	/**
	 * Deletes a to-do.
	 * 
	 * @param user the user who asked for it, or the repository administrator
	 * @throws RAMEntitlementException if the user may not delete it
	 */
	public synchronized void deleteToDo(TODOObject todo, IUser user) {
		// Users are compared by uid; anyone else needs the admin right of the console group.
		if (!todo.getOriginator().equals(user.getUid())) {
			user.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
		}
		// Matched by id, not by object. An id that is not found changes nothing.
		for (Iterator<TODOObject> i = todos.iterator(); i.hasNext();) {
			if (i.next().getId() == todo.getId()) {
				i.remove();
			}
		}
	}
}
