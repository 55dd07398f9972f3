package com.ibm.ram.common.data;

/**
 * Basic information about a user.
 */
public class UserInformation {

	/**
	 * Every field starts as null or false, and the setters accept any value, null included.
	 */
	private String uid;
	private String name;
	private String email;
	private String phone;
	private String imageURL;
	/**
	 * The two flags are set independently; nothing here stops a user from being both anonymous and
	 * registered.
	 */
	private boolean anonymous;
	private boolean registered;

	/**
	 * @return the user id (login name)
	 */
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * @return the URL of the user's picture
	 */
	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	/**
	 * @return true if the user is registered in the repository
	 */
	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}
}
