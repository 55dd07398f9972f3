package com.ibm.ram.repository.web.security;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Servlet objects (request, session, context, ...) made with {@link Proxy}. A method answers the
 * value given for "name:argument" (one-argument methods) or for "name"; attributes are kept in a
 * map; every call is recorded with its arguments; anything else answers null, false or 0.
 */
public final class ServletMocks implements InvocationHandler {

	/**
	 * The keys are a method name or "name:argument".
	 */
	final Map<String, Object> answers = new HashMap<String, Object>();
	final Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * Only the latest arguments per method name are kept.
	 */
	final Map<String, Object[]> calls = new HashMap<String, Object[]>();

	/**
	 * @param answers method name (or "name:argument") and answer pairs
	 */
	public ServletMocks(Object... answers) {
		// Arguments come as name and answer pairs. An odd count throws
		// ArrayIndexOutOfBoundsException, and a key that is not a String throws
		// ClassCastException.
		for (int i = 0; i < answers.length; i += 2) {
			this.answers.put((String) answers[i], answers[i + 1]);
		}
	}

	public <T> T as(Class<T> type) {
		// The proxy implements only the given interface, loaded by that interface's class loader.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this));
	}

	/**
	 * @return the status given by sendError or setStatus, or 0 if neither was called.
	 */
	public int status() {
		// If both were called, sendError wins.
		Object[] args = calls.containsKey("sendError") ? calls.get("sendError") : calls.get("setStatus"); //$NON-NLS-1$ //$NON-NLS-2$
		return (args == null) ? 0 : ((Integer) args[0]).intValue();
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		calls.put(name, args);
		if (name.equals("equals")) { //$NON-NLS-1$
			// Identity equality and hash code let a proxy serve as a map key, for example for a
			// session.
			return Boolean.valueOf(proxy == args[0]);
		} else if (name.equals("hashCode")) { //$NON-NLS-1$
			return Integer.valueOf(System.identityHashCode(proxy));
		} else if (name.equals("getAttribute")) { //$NON-NLS-1$
			return attributes.get(args[0]);
		} else if (name.equals("setAttribute")) { //$NON-NLS-1$
			attributes.put((String) args[0], args[1]);
			return null;
		}
		// "name:argument" is tried before "name", and the argument matches by its string form. For
		// example, "getParameter:origin" answers only getParameter("origin").
		if (args != null && args.length == 1 && answers.containsKey(name + ':' + args[0])) {
			return answers.get(name + ':' + args[0]);
		}
		if (answers.containsKey(name)) {
			return answers.get(name);
		}
		Class<?> type = method.getReturnType();
		// A proxy returning null for a primitive return type throws NullPointerException, so
		// primitives get false or zero instead.
		if (type == boolean.class) {
			return Boolean.FALSE;
		} else if (type == int.class) {
			return Integer.valueOf(0);
		} else if (type == long.class) {
			return Long.valueOf(0);
		}
		return null;
	}
}
