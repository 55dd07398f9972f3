package com.ibm.ram.repository.rest;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.RestUrls;
import com.ibm.ram.internal.rest.RAMRestException;
import com.ibm.ram.internal.rest.Request;
import com.ibm.ram.internal.rest.ResourceNotFoundException;
import com.ibm.ram.internal.rest.Response;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.web.internal.services.AssetGadgetService;
import com.ibm.ram.repository.web.internal.services.CategorySearchService;
import com.ibm.ram.repository.web.internal.services.InternalService;
import com.ibm.ram.repository.web.internal.services.InternalServiceGet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The web program's internal services, <code>internal/services/&lt;service&gt;/&lt;method&gt;</code>
 * (e.g. <code>internal/services/AssetGadgetService/getGadgets?guid=..&amp;v=..</code>): GET calls
 * the service's method marked {@link InternalServiceGet} with the user and the request's
 * parameters, and answers its result as JSON (a result that is a JSON text is sent as it is).
 */
class InternalServicesRestService extends RepositoryRestService {

	static final String SERVICES_PATH = RestUrls.INTERNAL + "/services/"; //$NON-NLS-1$

	/** the internal services */
	private static final Class<?>[] SERVICES = new Class<?>[] { AssetGadgetService.class, CategorySearchService.class };

	InternalServicesRestService(Request request) {
		super(request);
	}

	public Response doGet() {
		// SERVICES_PATH ends with '/', so this leaves "<service>/<method>". For example,
		// "internal/services/AssetGadgetService/getGadgets.json" gives ["AssetGadgetService",
		// "getGadgets"]. Any other count of parts is not found.
		String[] names = JAXBLinksUtil.removeExtension(getPath()).substring(SERVICES_PATH.length()).split("/"); //$NON-NLS-1$
		Method method = names.length == 2 ? getMethod(names[0], names[1]) : null;
		if (method == null) {
			throw new ResourceNotFoundException("No internal service " + getPath()); //$NON-NLS-1$
		}
		Object result;
		try {
			// A new service object is made for each call, so the class needs a public no-argument
			// constructor. The parameters are passed as a fresh map.
			result = method.invoke(method.getDeclaringClass().newInstance(), getUser(),
					new HashMap<String, String>(getRequest().getParameterMap()));
		} catch (InvocationTargetException e) {
			// Runtime exceptions from the service, such as ResourceNotFoundException, are rethrown
			// as they are so that their own response status is kept. Checked ones are wrapped.
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new RAMRestException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RAMRestException(e);
		} catch (InstantiationException e) {
			throw new RAMRestException(e);
		}
		// A String result that parses as JSON is sent as that JSON, not as a quoted string. If
		// parsing fails, the text goes out as a JSON string.
		if (result instanceof String) {
			try {
				result = JsonParser.parseString((String) result);
			} catch (JsonSyntaxException e) {
				// not JSON: sent as a string
			}
		}
		return respondJson(result);
	}

	/**
	 * @return the method of the service that answers GET, or null if there is none
	 */
	private static Method getMethod(String service, String name) {
		for (Class<?> type : SERVICES) {
			// Only the listed classes are reachable, and only if they carry InternalService. The
			// service is matched by simple class name.
			if (type.getSimpleName().equals(service) && type.isAnnotationPresent(InternalService.class)) {
				for (Method method : type.getMethods()) {
					// The method must also carry InternalServiceGet and take exactly (IUser, Map).
					// A public method with any other signature can't be called through this path.
					if (method.getName().equals(name) && method.isAnnotationPresent(InternalServiceGet.class)
							&& method.getParameterTypes().length == 2 && method.getParameterTypes()[0] == IUser.class
							&& method.getParameterTypes()[1] == Map.class) {
						return method;
					}
				}
			}
		}
		return null;
	}
}
