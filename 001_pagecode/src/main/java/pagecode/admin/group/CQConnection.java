package pagecode.admin.group;

import com.ibm.ram.problems.cq.CQAdminTeamConfig;

import java.io.Serializable;

/**
 * A ClearQuest connection being created on the page that edits a review process: the working copy
 * of the connection, and the URL, user database and schema entered for it. The page keeps it in the
 * session until the connection is stored or the creation cancelled.
 */
public class CQConnection implements Serializable {

	/**
	 * The object is kept in the session, hence Serializable. The fixed version id keeps a stored
	 * copy readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The field is final, so the working copy stays the same object for as long as this entry is
	 * in the session.
	 */
	private final CQAdminTeamConfig adminTeamConfigWorkingCopy;
	/**
	 * The three selections are null until a value is entered.
	 */
	private String selectedURL;
	private String selectedDatabase;
	private String selectedSchema;

	public CQConnection(CQAdminTeamConfig adminTeamConfigWorkingCopy) {
		this.adminTeamConfigWorkingCopy = adminTeamConfigWorkingCopy;
	}

	/**
	 * @return the connection being created, which takes the values entered when it is stored
	 */
	public CQAdminTeamConfig getAdminTeamConfigWorkingCopy() {
		return adminTeamConfigWorkingCopy;
	}

	public String getSelectedURL() {
		return selectedURL;
	}

	public void setSelectedURL(String selectedURL) {
		this.selectedURL = selectedURL;
	}

	/**
	 * @return the name of the ClearQuest user database
	 */
	public String getSelectedDatabase() {
		return selectedDatabase;
	}

	public void setSelectedDatabase(String selectedDatabase) {
		this.selectedDatabase = selectedDatabase;
	}

	/**
	 * @return the name of the ClearQuest schema repository
	 */
	public String getSelectedSchema() {
		return selectedSchema;
	}

	public void setSelectedSchema(String selectedSchema) {
		this.selectedSchema = selectedSchema;
	}
}
