/*
 * Extends Ant property lookup and assignment so a dotted name such as ref.owner.name is resolved
 * against an object stored as a project reference, walking public getters by reflection and, for
 * assignment, calling a setter on the last segment. A reference that is a RAMDataType is replaced
 * by its model before the walk. Segments may carry an [n] index into an array or List. When the
 * name has no dot, the reference is missing, or the walk yields null or false, the standard
 * PropertyHelper handling is used instead. The project must be set through the constructor or
 * setProject before any lookup, since both hooks read the private field.
 */
package com.ibm.ram.internal.client.ant;

import com.ibm.ram.internal.client.ant.types.RAMDataType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;

public class RAMPropertyHelper extends PropertyHelper {

	/**
	 * Prefixes joined with the capitalized segment to form accessor names: "name" gives getName,
	 * setName and isName.
	 */
	protected final static String GET = "get"; //$NON-NLS-1$
	protected final static String SET = "set"; //$NON-NLS-1$
	protected final static String IS = "is"; //$NON-NLS-1$
	
	/**
	 * Held alongside the superclass copy; the setProject override keeps both in step.
	 */
	private Project project;
	
	public RAMPropertyHelper(Project project) {
		super();
		setProject(project);
	}

	/**
	 * Example: "assets[1].name" splits into "assets[1]" and "name"; index 1 is parsed, the
	 * reference "assets" is fetched, element 1 of the array or List is taken, and getName is
	 * invoked on it.
	 */
	public Object getPropertyHook(String ns, String name, boolean user) {
		
		// The split is on a literal dot; a name with no dot yields one part and goes straight to
		// the default lookup.
		String[] parts = name.split("\\.");
		if(parts.length < 2) {
			return super.getPropertyHook(ns, name, user);
		}
		
		// optional "[n]" index on the reference name
		int index = -1;
		// Only the first segment's index is read here; indexes on later segments are handled in
		// invokeGetMethod.
		int i = parts[0].indexOf('[');
		if(i > -1) {
			int j = parts[0].indexOf(']', i);
			if(j > -1) {
				String indexString = parts[0].substring(i+1, j);
				try {
					// A non-numeric index is logged and leaves index at -1, so the whole segment,
					// brackets included, is used as the reference key.
					index = Integer.parseInt(indexString);
				} catch(NumberFormatException e) {
					LoggingUtil.error((Project)null, "Index is not a number: "+parts[0], e);
				}
			}
		}
		
		// Cuts the segment at '[' so only the reference name is looked up.
		if(index > -1) {
			parts[0] = parts[0].substring(0, i);
		}
		
		Object obj = project.getReference(parts[0]);
		// Reference holders are unwrapped so the getters run on the model.
		if(obj instanceof RAMDataType) {
			obj = ((RAMDataType)obj).getModel();
		}
		
		if(obj == null) {
			return super.getPropertyHook(ns, name, user);
		}
		
		// An out-of-range index, or an object that is neither array nor List, leaves obj unchanged
		// and the getters run on it.
		if(index > -1) {
			if(obj instanceof Object[]) {
				if(((Object[])obj).length > index) {
					obj = ((Object[])obj)[index];
				}
			}
			if(obj instanceof List) {
				if(((List)obj).size() > index) {
					obj = ((List)obj).get(index);
				}
			}
		}

		// Drops the reference segment; the rest are accessor names walked by getProperty.
		String[] args = new String[parts.length-1];
		System.arraycopy(parts, 1, args, 0, args.length);
		Object result = getProperty(obj, args);
		// Null means no getter was found or the value itself is null; both fall back to ordinary
		// properties.
		if(result == null) {
			return super.getPropertyHook(ns, name, user);
		} else {
			return result;
		}
	}
	
	/**
	 * Consumes one segment per recursive call; a null intermediate stops the walk with null.
	 * Example: args {"owner","name"} calls getOwner() on obj, then getName() on the result.
	 */
	protected Object getProperty(Object obj, String[] args) {
		if(obj != null && args != null && args.length != 0) {
			Object result = invokeGetMethod(obj, args[0]);
			if(args.length == 1) {
				return result;
			} else {
				String[] subargs = new String[args.length-1];
				System.arraycopy(args, 1, subargs, 0, subargs.length);
				return getProperty(result, subargs);
			}
		}
		return null;
	}

	/**
	 * Unlike lookup, no [n] index is parsed on the reference name here; the whole first segment is
	 * the reference key.
	 */
	public boolean setPropertyHook(String ns, String name, Object value, boolean inherited, boolean user, boolean isNew) {
		
		String[] parts = name.split("\\.");
		if(parts.length < 2) {
			return super.setPropertyHook(ns, name, value, inherited, user, isNew);
		}
		
		Object obj = project.getReference(parts[0]);
		if(obj instanceof RAMDataType) {
			obj = ((RAMDataType)obj).getModel();
		}
		
		if(obj == null) {
			return super.setPropertyHook(ns, name, value, inherited, user, isNew);
		}

		String[] args = new String[parts.length-1];
		System.arraycopy(parts, 1, args, 0, args.length);
		// False when an intermediate getter yields null or the setter is not found, in which case
		// the ordinary property is set.
		boolean result = setProperty(obj, args, value);
		if(!result) {
			return super.setPropertyHook(ns, name, value, inherited, user, isNew);
		} else {
			return result;
		}
	}
	
	/**
	 * All segments but the last are navigated by getters; the last names the setter. Example:
	 * {"owner","name"} calls getOwner() and then setName(value) on it.
	 */
	protected boolean setProperty(Object obj, String[] args, Object value) {
		if(obj != null && args != null && args.length != 0) {
			if(args.length == 1) {
				return invokeSetMethod(obj, args[0], value);
			} else {
				Object result = invokeGetMethod(obj, args[0]);
				String[] subargs = new String[args.length-1];
				System.arraycopy(args, 1, subargs, 0, subargs.length);
				return setProperty(result, subargs, value);
			}
		}
		return false;
	}
	
	/**
	 * Upper-cases only the first character, so "name" gives "Name"; an empty name throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected String getMethodSuffix(String propName) {
		char[] chars = propName.toCharArray(); 
		chars[0] = Character.toUpperCase(chars[0]);
		return new String(chars);
	}
	
	/**
	 * The setter is looked up with the value's exact runtime class, so a setter declared with a
	 * supertype parameter is not found; a null value throws NullPointerException. True is returned
	 * whenever a method was found, even if invokeMethod swallowed a reflection error.
	 */
	protected boolean invokeSetMethod(Object obj, String name, Object value) {
		try {
			invokeMethod(SET, obj, name, new Class[] { value.getClass() }, new Object[] { value });
			return true;
		} catch(NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * Tries getX and then isX; if neither exists the result stays null. An [n] suffix is parsed as
	 * in getPropertyHook.
	 */
	protected Object invokeGetMethod(Object obj, String name) {
		
		int index = -1;
		int i = name.indexOf('[');
		if(i > -1) {
			int j = name.indexOf(']', i);
			if(j > -1) {
				String indexString = name.substring(i+1, j);
				try {
					index = Integer.parseInt(indexString);
				} catch(NumberFormatException e) {
					LoggingUtil.error((Project)null, "Index is not a number: "+name, e);
				}
			}
		}

		Object result = null;
		if(index > -1) {
			name = name.substring(0, i);
		}
		
		try {
			result = invokeMethod(GET, obj, name, new Class[0], new Object[0]);
		} catch(NoSuchMethodException e) {
			try {
				result = invokeMethod(IS, obj, name, new Class[0], new Object[0]);
			} catch(NoSuchMethodException ex) {
				//ok can proceed with alternate invocation
			}
		} 
		
		// With an index, a result that is not an array or List, or is too short, is returned
		// whole.
		if(index > -1) {
			if(result == null) {
				return null;
			}
			
			if(result instanceof Object[]) {
				if(((Object[])result).length > index) {
					return ((Object[])result)[index];
				}
			}
			if(result instanceof List) {
				if(((List)result).size() > index) {
					return ((List)result).get(index);
				}
			}
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	protected Object invokeMethod(String type, Object obj, String name, Class[] paramSig, Object[] params) throws NoSuchMethodException {
		try {
			Method method = obj.getClass().getMethod(type + getMethodSuffix(name), paramSig);
			return method.invoke(obj, params);
		} catch(SecurityException e) {
			return null;
		} catch(IllegalArgumentException e) {
			return null;
		} catch(IllegalAccessException e) {
			return null;
		} catch(InvocationTargetException e) {
			return null;
		}
	}

	@Override
	public void setProject(Project project) {
		super.setProject(project);
		this.project = project;
	}
}
