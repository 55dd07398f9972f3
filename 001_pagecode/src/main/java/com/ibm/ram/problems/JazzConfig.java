package com.ibm.ram.problems;

import java.util.HashMap;
import java.util.Map;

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

		/**
		 * @param name the name of the friend server
		 */
		public Connection(String name, String url) {
			this(url);
			this.name = name;
		}

		/**
		 * Only the two-argument constructor sets this, so it stays null otherwise.
		 */
		private String name;

		public String getUrl() {
			return url;
		}

		/**
		 * @return the name of the friend server, or null
		 */
		public String getName() {
			return name;
		}
	}

	/**
	 * The project area: where its work items are created.
	 */
	public static class ProjectArea {
		private final String factoryUrl;

		/**
		 * @param factoryUrl the URL of the project area's work item factory (OSLC change requests)
		 */
		public ProjectArea(String factoryUrl) {
			this.factoryUrl = factoryUrl;
		}

		public String getFactoryUrl() {
			return factoryUrl;
		}
	}

	/**
	 * The type of the work items created.
	 */
	public static class WorkItemType {
		private final String url;

		/**
		 * @param url the URL of the type's resource
		 */
		public WorkItemType(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * A value set for a property of the work items created (such as their category or owner).
	 */
	public static class Property<K, V> {
		private final K key;
		private final V value;

		public Property(K key, V value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * @return the value (such as the URL of a category's resource)
		 */
		public V getValue() {
			return value;
		}

		public String toString() {
			// For example, key "owner" and value "u1" print as "owner=u1".
			return key + "=" + value; //$NON-NLS-1$
		}
	}

	/** the communities' configurations, by the community's id, kept while the server runs */
	private static final Map<Integer, JazzConfig> communityConfigs = new HashMap<Integer, JazzConfig>();

	/**
	 * @return the configuration kept for the community, or null if it has none
	 */
	public static JazzConfig getCommunityConfig(int communityId) {
		// The map is a plain HashMap reached through static methods from any thread, so both get
		// and set lock on it.
		synchronized (communityConfigs) {
			return communityConfigs.get(Integer.valueOf(communityId));
		}
	}

	/**
	 * Keeps the configuration for its community, in place of the one kept before.
	 */
	public static void setCommunityConfig(JazzConfig config) {
		synchronized (communityConfigs) {
			// A later config for the same community replaces the earlier one. A config made with
			// the two-argument constructor is kept under community 0.
			communityConfigs.put(Integer.valueOf(config.getCommunityId()), config);
		}
	}

	private final Connection connection;
	private final String userId;
	/**
	 * After the two-argument constructor this stays 0, projectArea and type stay null, and
	 * properties stays empty.
	 */
	private int communityId;
	private ProjectArea projectArea;
	private WorkItemType type;
	private Map<String, Property<String, String>> properties = new HashMap<String, Property<String, String>>();

	public JazzConfig(Connection connection, String userId) {
		this.connection = connection;
		this.userId = userId;
	}

	/**
	 * @param properties the values of the work items' properties, by the property's name (category,
	 *            internalPriority, internalSeverity, owner, target, foundIn)
	 */
	public JazzConfig(Connection connection, String userId, int communityId, ProjectArea projectArea,
			WorkItemType type, Map<String, Property<String, String>> properties) {
		this(connection, userId);
		this.communityId = communityId;
		this.projectArea = projectArea;
		this.type = type;
		// The map passed in is kept itself, not copied. A null argument leaves properties null.
		this.properties = properties;
	}

	/**
	 * @return the id of the community whose connection it is
	 */
	public int getCommunityId() {
		return communityId;
	}

	public ProjectArea getProjectArea() {
		return projectArea;
	}

	public WorkItemType getType() {
		return type;
	}

	public Map<String, Property<String, String>> getProperties() {
		// This is the stored map, so changes to it change the config.
		return properties;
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
