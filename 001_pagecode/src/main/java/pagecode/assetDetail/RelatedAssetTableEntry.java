package pagecode.assetDetail;

/**
 * An asset another asset is related to, as the general details show it.
 */
public class RelatedAssetTableEntry {

	/**
	 * Every field is final and set only in the constructor; the relationship name passed there is
	 * not kept.
	 */
	private final String id;
	private final String name;
	private final String version;
	private final String serverName;
	private final boolean remote;

	/**
	 * @param id the related asset's GUID
	 * @param relationship the name shown for the relationship type the row is listed under
	 * @param serverName the name of the server that holds the asset, or "" for this one
	 * @param remote true if the asset is held by another server
	 */
	public RelatedAssetTableEntry(String id, String name, String version, String relationship, String serverName,
			boolean remote) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.serverName = serverName;
		this.remote = remote;
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * @return the asset's name and version; for an asset of another server, followed by the
	 *         server's name in brackets
	 */
	public String getDisplayName() {
		// String.valueOf keeps a null name from throwing; such a name shows as the text "null".
		StringBuilder displayName = new StringBuilder(String.valueOf(name)).append(' ').append(version);
		// The server's name is added only for another server's asset, and only when it has one.
		if (remote && serverName != null && serverName.length() > 0) {
			displayName.append(" (").append(serverName).append(')'); //$NON-NLS-1$
		}
		return displayName.toString();
	}
}
