package com.ibm.ram.repository.security;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.BindingType;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.RepositoryRole;
import com.ibm.ram.repository.sdo.SDOFactory;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.sdo.UserGroup_Role;
import com.ibm.ram.repository.sdo.UserGroup_User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A user group of a community being made or changed: its name, its binding to a group of the user
 * directory, its roles and its members. The changes are kept here until {@link #update(IUser)}
 * stores them.
 */
public class UserGroupInstance {

	private static final Logger LOGGER = Logger.getLogger(UserGroupInstance.class);

	/**
	 * Thrown when a role cannot be held by the user group: it is not a role of the user group's
	 * community, or not one that is offered to users.
	 */
	public static class IllegalRole extends Exception {
		private static final long serialVersionUID = 1L;

		public IllegalRole(String message) {
			super(message);
		}
	}

	private final int id;
	private final int communityId;
	private String name;
	private String description;
	private BindingType bindingType = BindingType.LOCAL_LITERAL;
	private String bindingId;
	/**
	 * Insertion order is kept, so members and roles are stored and listed in the order added;
	 * keying by number or id keeps each only once.
	 */
	private final Map<Integer, RepositoryRole> roles = new LinkedHashMap<Integer, RepositoryRole>();
	private final Map<String, IUserInformation> users = new LinkedHashMap<String, IUserInformation>();

	/**
	 * A new user group of the community.
	 */
	UserGroupInstance(int communityId) {
		// -1 marks a user group not yet stored; update passes it on as the id.
		this.id = -1;
		this.communityId = communityId;
	}

	/**
	 * A stored user group, with its roles and members.
	 */
	UserGroupInstance(UserGroup stored) {
		this.id = stored.getId();
		this.communityId = stored.getResourceGroupId();
		this.name = stored.getName();
		this.description = stored.getDescription();
		this.bindingType = stored.getBindingType();
		this.bindingId = stored.getBindingId();
		for (UserGroup_Role role : stored.getUsergroupRoles()) {
			roles.put(Integer.valueOf(role.getRepositoryrole().getId()), role.getRepositoryrole());
		}
		for (UserGroup_User member : stored.getUsergroupUsers()) {
			// Members are keyed by user id, so a user listed twice in the record is held once.
			users.put(member.getUser().getUserid(), SecurityManager.getManager().getUserInfo(member.getUser().getUserid()));
		}
	}

	/**
	 * @return the number of the user group, or -1 for one not yet stored
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the number of the community the user group belongs to
	 */
	public int getCommunityId() {
		return communityId;
	}

	/**
	 * @return the name to show: the one defined for the user group
	 */
	public String getName() {
		return getDefinedName();
	}

	/**
	 * @return the name given to the user group, or null
	 */
	public String getDefinedName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BindingType getBindingType() {
		return bindingType;
	}

	public void setBindingType(BindingType bindingType) {
		this.bindingType = bindingType;
	}

	/**
	 * @return the id of the user directory's group the members come from, or null
	 */
	public String getBindingId() {
		return bindingId;
	}

	public void setBindingId(String bindingId) {
		this.bindingId = bindingId;
	}

	/**
	 * @return the roles the user group holds, by role number
	 */
	public Map<Integer, RepositoryRole> getRoles() {
		return Collections.unmodifiableMap(roles);
	}

	/**
	 * @return true if the user group may hold the role: a role of its community that is offered to
	 *         users (not hidden, not held towards single assets)
	 */
	public boolean isValidRole(RepositoryRole role) {
		// A null role is never valid, so addRole then throws IllegalRole naming a null role.
		return role != null && role.getResourceGroupId() == communityId && !role.isHidden() && !role.isAssetRelationship();
	}

	/**
	 * @param updater the user who changes the user group
	 * @throws IllegalRole if the user group may not hold the role
	 */
	public void addRole(IUser updater, RepositoryRole role) throws IllegalRole {
		if (!isValidRole(role)) {
			throw new IllegalRole("The role " + (role == null ? null : role.getName()) //$NON-NLS-1$
					+ " cannot be held by a user group of the community " + communityId); //$NON-NLS-1$
		}
		// Adding a role already held replaces it under the same number and keeps its place.
		roles.put(Integer.valueOf(role.getId()), role);
	}

	/**
	 * @param updater the user who changes the user group
	 */
	public void removeRole(IUser updater, RepositoryRole role) {
		// The role must not be null; removing a role not held changes nothing.
		roles.remove(Integer.valueOf(role.getId()));
	}

	/**
	 * @param max the most members to hand out, or -1 for all of them
	 * @return the members
	 */
	public ClosableIterator<IUserInformation> getAllUsers(int max) {
		List<IUserInformation> members = new ArrayList<IUserInformation>(users.values());
		// Any negative max hands out every member; 0 hands out none. With 5 members and max 3, the
		// first 3 added are handed out.
		if (max >= 0 && members.size() > max) {
			members = members.subList(0, max);
		}
		// The iterator runs over a copy, so members added or removed afterwards do not change it.
		return new ClosableIterator.OfCollection<IUserInformation>(members);
	}

	/**
	 * @param updater the user who changes the user group
	 * @param user the new member; the repository must know him or her
	 */
	public void addUser(IUser updater, IUser user) {
		// Adding a member again refreshes the user's details but keeps his or her place in the
		// order.
		users.put(user.getUid(), SecurityManager.getManager().getUserInfo(user.getUid()));
	}

	/**
	 * Takes a member out of the user group; a user who is not a member is passed over. The change is
	 * kept here, so no collision is found.
	 * 
	 * @param updater the user who changes the user group
	 */
	public void removeUser(IUser updater, String uid) throws IRepositoryAccess.CollisionDetectedException {
		users.remove(uid);
	}

	/**
	 * Replaces the members (a user group bound to the user directory takes its group's members).
	 * 
	 * @param uids the ids of the members; the repository must know them
	 */
	void setUsers(List<String> uids) {
		// An empty list leaves the user group with no members.
		users.clear();
		for (String uid : uids) {
			users.put(uid, SecurityManager.getManager().getUserInfo(uid));
		}
	}

	/**
	 * Stores the user group with its roles and members. A new user group is stored as another one each
	 * time: this instance stays as it was made.
	 * 
	 * @param updater the user who stores it: he or she must administer the community
	 * @throws IRepositoryAccess.CollisionDetectedException if the user group was deleted since it was
	 *             read
	 * @throws RAMEntitlementException if the updater does not administer the community
	 */
	public void update(IUser updater) throws IRepositoryAccess.CollisionDetectedException {
		ResourceGroup community;
		try {
			// The first resource group returned is taken as the community; its absence means it
			// was deleted since this user group was read.
			community = IRepositoryAccess.FACTORY.getInstance().getResourceGroup(communityId).getResourceGroups().get(0);
		} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
			throw new IRepositoryAccess.CollisionDetectedException("The community " + communityId + " was deleted"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The entitlement is checked before anything is built, so a user who does not administer
		// the community stores nothing.
		updater.assertEntitled(community, Entitlement.ADMIN_LITERAL);
		UserGroup group = SDOFactory.eINSTANCE.createUserGroup();
		group.setId(id);
		group.setResourceGroupId(communityId);
		group.setName(name);
		group.setDescription(description);
		group.setBindingType(bindingType);
		group.setBindingId(bindingId);
		for (RepositoryRole role : roles.values()) {
			group.getUsergroupRoles().add(new UserGroup_Role(group, role));
		}
		for (String uid : users.keySet()) {
			// Each member must be known to the repository as an internal user, or the cast fails.
			group.getUsergroupUsers().add(new UserGroup_User(group,
					((IInternalUser) SecurityManager.getManager().getUser(uid)).getDBUser()));
		}
		try {
			// A stored user group that no longer exists is reported as a collision, not as a
			// missing group.
			IRepositoryAccess.FACTORY.getInstance().updateUserGroup(group);
		} catch (IRepositoryAccess.UserGroupNotFoundException e) {
			throw new IRepositoryAccess.CollisionDetectedException("The user group " + id + " was deleted"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Logged only once the store succeeded.
		LOGGER.info("User " + updater.getUid() + " stored the user group " + name + " of the community " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ community.getName());
	}
}
