/*
 * Stores a user's per-connection credentials as one string in the user's preferences and reads
 * them back. Each read parses that string into UserCredential objects. Save, update and remove
 * each reparse it, change the list and write the whole list back through save, so nothing is held
 * between calls. Passwords go through the shared static DataAccessHelper: encrypted when written,
 * decrypted when read.
 */
package com.ibm.ram.repository.web;

import com.ibm.ram.common.util.DataAccessHelper;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for reading and managing user credentials
 * 
 */
public class UserCredentialsHelper {
	
	 /**
	  * Shared instance; the helper keeps no per-instance state, only static fields.
	  */
	 public static final UserCredentialsHelper INSTANCE = new UserCredentialsHelper();
	 
	 private static String key = "<encryption-key>";
	 /**
	  * Built once from the key's characters and shared by encryptPassword and decryptPassword.
	  */
	 private static DataAccessHelper helper = new DataAccessHelper(key.toCharArray());
	 
	 private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	 
	 /**
	  * A helper for UserCredentialsHelper to hold user's credential information
	  *
	  */
	 public static class UserCredential {
		 private int id;
		 private String userName;
		 private String password;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getPassword() {
			return password;
		}
		
		public void setPassword(String password) {
			this.password = password;
		}
		
		public String getUserName() {
			return userName;
		}
		
		public void setUserName(String userName) {
			this.userName = userName;
		}

		public UserCredential(int id, String userName, String password) {
			this.id = id;
			this.userName = userName;
			this.password = password;
		}
	}
	
	/**
	 * Reparses the stored string on every call and returns the first credential whose id matches,
	 * or null if none does or nothing is stored.
	 */
	public UserCredential getUserCredential(int id, IUser user) {
		List list = getCredentials(user);
		for(int x = 0; x < list.size(); x++) {
			UserCredential credential = (UserCredential)list.get(x);
			if(credential.getId() == id) {
				return credential;
			}
		}
		return null;
	}
	
	 /**
	  * Entries in the stored string are separated by ':' and fields by ','; "4,admin,E:" gives id
	  * 4, user name admin and the decrypted form of E. An entry with only two fields gets an empty
	  * password, one with fewer is skipped, and an id that is not a number makes parseInt throw.
	  */
	 private List getCredentials(IUser user) {
        List<UserCredential> credentials = new ArrayList<UserCredential>();
        
        String saved = PreferenceManager.getWSRRCredentials(user);
        if(saved == null) {
        	return credentials;
        }
        String[] entries = saved.split(":");
        for(int x = 0; x < entries.length; x++) {
        	if(entries[x] != null && entries[x].length() != 0) {
        		String[] fields = entries[x].split(",");
        		if(fields.length >= 2) {
        			int id = Integer.parseInt(fields[0]);
        			String username = fields[1];
        			String password = EMPTY_STRING;
        			if(fields.length == 3) {
        				password = decryptPassword(fields[2]);
        			}
        			UserCredential credential = new UserCredential(id, username, password);
        			credentials.add(credential);
        		}
        	}
        }
        return credentials;
    }
	 
	/**
	 * Does nothing for a null or empty user name; otherwise looks the id up in the parsed list,
	 * updates or appends, and writes the whole list back.
	 */
	public void saveCredentials(IUser user, int id, String username, String password) throws IRepositoryAccess.CollisionDetectedException, UserSynchronizeWarningException {
		if(username != null && username.length() != 0) {
			List list = getCredentials(user);
			UserCredential credential = null;
			boolean found = false;
			for(int x = 0; x < list.size(); x++) {
				credential = (UserCredential)list.get(x);
				if(credential.getId() == id) {
					found = true;
					break;
				}
			}
			// a credential found is updated when it changed, and never added again
			if(found) {
				// Skips the write when both user name and password equal the stored ones.
				if(saveNeeded(credential, username, password)) {
					//update existing credential
					credential.setUserName(username);
					credential.setPassword(password);
					save(user, list);
				}
			}
			else {
				credential = new UserCredential(id, username, password);
				list.add(credential);
				save(user, list);
			}
		}
		
	}
	
	/**
	 * Removes the first entry with the id and rewrites the list, so removing the last entry clears
	 * the preference; an unknown id writes nothing.
	 */
	public void removeCredentials(IUser user, int id) throws IRepositoryAccess.CollisionDetectedException, UserSynchronizeWarningException {
		List list = getCredentials(user);
		UserCredential credential = null;
		boolean found = false;
		for(int x = 0; x < list.size(); x++) {
			credential = (UserCredential)list.get(x);
			if(credential.getId() == id) {
				found = true;
				break;
			}
		}
		if(found) {
			list.remove(credential);
			save(user, list);
		}
	}

	private boolean saveNeeded(UserCredential credential, String username, String password) {
		if(!match(credential.getUserName(), username)) {
			return true;
		}
		if(!match(credential.getPassword(), password)) {
			return true;
		}
		return false;
	}

	/**
	 * Two nulls match, a null first value matches nothing else, and a null second value never
	 * equals a non-null first.
	 */
	private boolean match(String value1, String value2) {		
		// answers whether the values are the same
		if(value1 == null && value2 == null) {
			return true;
		}
		else if (value1 == null) {
			return false;
		}
		
		return value1.equals(value2);
	}

	private void save(IUser user, List<UserCredential> list) throws IRepositoryAccess.CollisionDetectedException, UserSynchronizeWarningException {
		// an empty list is saved too, as no credentials
		if(list.size() == 0) {
			PreferenceManager.setWSRRCredentials(user, null);
			return;
		}
		
		// Each entry becomes id, user name and encrypted password joined by ',' and ended by ':',
		// the form getCredentials splits again; id 4 and user admin give "4,admin," then the
		// encrypted password and ':'.
		StringBuffer result = new StringBuffer();
		for(int x = 0; x < list.size(); x++) {
			UserCredential credential = (UserCredential)list.get(x);
			
			StringBuffer buffer = new StringBuffer();
			//append connection id
			buffer.append(credential.getId());
			
			buffer.append(','); //$NON-NLS-1$
			//append username
			buffer.append(credential.getUserName());

			buffer.append(','); //$NON-NLS-1$
			//append encrypted password
			buffer.append(encryptPassword(credential.getPassword()));
			
			buffer.append(':');
			result.append(buffer);
		}
		PreferenceManager.setWSRRCredentials(user, result.toString());
	}
	
	/**
	 * Drops all stored credentials of the user at once, as save does for an empty list.
	 */
	public void clear(IUser user) throws IRepositoryAccess.CollisionDetectedException, UserSynchronizeWarningException {
		PreferenceManager.setWSRRCredentials(user, null);
	}
	
	/**
	 * Returns null for null input, and the input unchanged when decryption throws any exception.
	 */
	public String decryptPassword(String password){
		try {
			if(password != null){
				password = helper.recvData(password);
			}
		} catch (Exception e) {
			// simply return original password String
			e.printStackTrace();
		}
		return password;
	}
	
	/**
	 * Returns null for null input; only EncryptionException is caught, and then the password comes
	 * back unencrypted.
	 */
	public String encryptPassword(String password){
		try {
			if(password != null){
				password = helper.sendData(password);
			}
		} catch (DataAccessHelper.EncryptionException e) {
			// simply return original password String
			e.printStackTrace();
		}
		return password;
	}
}
