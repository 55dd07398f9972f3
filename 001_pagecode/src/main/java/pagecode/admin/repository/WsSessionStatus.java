package pagecode.admin.repository;

import com.ibm.ram.repository.configuration.ConfigurationManager;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class WsSessionStatus extends RepositoryAdministrationPageCodeBase {

	public final String STATUS_PAGE_URL = "/sessionStatus.jsp"; //$NON-NLS-1$

	private String statusPagePath;

	public String getStatusPagePath() {

		if (statusPagePath == null) {
			// A missing property leaves the path null, so the fallback below builds it.
			String path = ConfigurationManager.getInstance().getProperty(
					"com.ibm.ram.ws.path"); //$NON-NLS-1$
			try {
				if (path != null) {
					path = path.concat(STATUS_PAGE_URL);
				} else {
					path = getServerContextPath() + ".ws."; //$NON-NLS-1$
					// see what Web-Server engine we have to handle
					Hashtable temp = new InitialContext().getEnvironment();
					String vendor = (String) temp
							.get("java.naming.factory.initial"); //$NON-NLS-1$
					// Picks the session engine suffix from the JNDI initial context factory class
					// name; an unknown vendor leaves the path ending in ".ws.".
					if (vendor.indexOf("org.apache") >= 0) //$NON-NLS-1$
						path = path.concat("tomcat");//$NON-NLS-1$
					else if (vendor.indexOf("com.ibm") >= 0) //$NON-NLS-1$
						path = path.concat("was"); //$NON-NLS-1$

					// now append session page name
					path = path.concat(STATUS_PAGE_URL);
				}
			} catch (NamingException e) {
				// return empty path in case of trouble
				path = ""; //$NON-NLS-1$
			}
			// The result, including the empty path after a naming failure, is cached for the life
			// of this page object.
			statusPagePath = path;
		}
		return statusPagePath;
	}
	
}
