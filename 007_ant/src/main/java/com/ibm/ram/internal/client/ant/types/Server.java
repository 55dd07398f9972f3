package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.client.RAMSession;

import java.util.List;

/**
 * A repository server and the user who works on it:
 * &lt;server id="ram" url="http://localhost:8080/ram" user="admin" password="admin"/&gt;. Tasks
 * and types name it by its id in their server attribute; they all share its one session.
 */
public class Server extends RAMDataType {

	private String url;
	private String user;
	private String password;
	private RAMSession session;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public RAMSession getSession() {
		// With refid, the declared server answers, so every user of the id shares its one session.
		if (isReference()) {
			return ((Server) getCheckedRef(Server.class, Server.class.getName())).getSession();
		}
		// Made on first use. Changes to url, user or password after that have no effect on the
		// session.
		if (session == null) {
			session = new RAMSession(url, user, password);
		}
		return session;
	}

	public Object getModel() {
		return getSession();
	}

	public List getChildren() {
		return null;
	}
}
