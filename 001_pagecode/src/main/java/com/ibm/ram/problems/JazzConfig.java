package com.ibm.ram.problems;

/**
 * The Jazz project area a community tracks its problems in: the connection to the Jazz server and
 * the user whose OAuth access reaches it.
 */
public class JazzConfig {

	/**
	 * A connection to a Jazz server.
	 */
	public static class Connection {
		private final String url;

		/**
		 * @param url the URL of the Jazz server (of a friend server of the repository)
		 */
		public Connection(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final Connection connection;
	private final String userId;

	public JazzConfig(Connection connection, String userId) {
		this.connection = connection;
		this.userId = userId;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * @return the id of the user whose connection reaches the project area
	 */
	public String getUserId() {
		return userId;
	}
}
