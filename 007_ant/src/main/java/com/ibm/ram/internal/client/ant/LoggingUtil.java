/*
 * Routes build messages from tasks, types and projects to the Ant log at a chosen level, and turns
 * error-level messages into a BuildException when the source is a RAMTask whose fail-on-error flag
 * is set. The named helpers build a localized text from ClientMessages with MessageFormat, using
 * the element's name as the project knows it, and pass it to error or warn. Each overload ends in
 * logMessage, which appends the throwable's stack trace to the message and then either throws or
 * logs.
 */
package com.ibm.ram.internal.client.ant;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.client.ant.tasks.RAMTask;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectComponent;

public class LoggingUtil {

	/**
	 * The element name is the first format argument and the attribute names, given as one
	 * preformatted string, are the second.
	 */
	public static void errorExclusiveAttributes(ProjectComponent element, String attributeNames) {
		error(element, MessageFormat.format(ClientMessages.getString("Ant.ExclusiveAttributes"),
				element.getProject().getElementName(element), attributeNames));
	}
	
	/**
	 * The argument order is the reverse of errorExclusiveAttributes: attribute name first, element
	 * name second, so the message pattern must match that order.
	 */
	public static void errorRequiredAttribute(ProjectComponent element, String attributeName) {
		error(element, MessageFormat.format(ClientMessages.getString("Ant.MustSpecifyAttribute"),
				attributeName, element.getProject().getElementName(element)));
	}
	
	/**
	 * Only a warning, so it never throws, even for a fail-on-error task; the child's name comes
	 * before the parent's.
	 */
	public static void warnOnlyOneChildAllowed(ProjectComponent element, ProjectComponent childElement) {
		warn(element, MessageFormat.format(ClientMessages.getString("Ant.OnlyOneChildAllowed"),
				element.getProject().getElementName(childElement), element.getProject().getElementName(element)));
	}
	
	/**
	 * Goes through error, so it throws BuildException for a fail-on-error RAMTask; callers may
	 * pass a fresh child instance just to get its element name.
	 */
	public static void errorAtLeastOneChild(ProjectComponent element, ProjectComponent childElement) {
		error(element, MessageFormat.format(ClientMessages.getString("Ant.OneChildMustBeSpecified"),
				element.getProject().getElementName(childElement), element.getProject().getElementName(element)));
	}
	
	public static void errorGettingObject(ProjectComponent element, String name) {
		error(element, MessageFormat.format(ClientMessages.getString("Ant.ErrorGettingObject"),
				element.getProject().getElementName(element), name));
	}
	
	/**
	 * Same text as the two-argument form, but the stack trace is appended below it and the
	 * throwable becomes the cause if the call throws.
	 */
	public static void errorGettingObject(ProjectComponent element, String name, Throwable t) {
		error(element, MessageFormat.format(ClientMessages.getString("Ant.ErrorGettingObject"),
				element.getProject().getElementName(element), name), t);
	}
	
	public static void warnNoValueSpecified(ProjectComponent element) {
		warn(element, ClientMessages.getString("Ant.NoValueSpecified"));
	}
	
	/**
	 * With a null message the logged text is a newline followed by the stack trace.
	 */
	public static void error(ProjectComponent element, Throwable t) {
		error(element, null, t);
	}
	
	/**
	 * A Project is never a RAMTask, so this path never throws and only logs on the project.
	 */
	public static void error(Project project, Throwable t) {
		error(project, null, t);
	}
	
	public static void warn(ProjectComponent element, Throwable t) {
		warn(element, null, t);
	}
	
	public static void info(ProjectComponent element, Throwable t) {
		info(element, null, t);
	}
	
	public static void verbose(ProjectComponent element, Throwable t) {
		verbose(element, null, t);
	}
	
	public static void debug(ProjectComponent element, Throwable t) {
		debug(element, null, t);
	}
	
	/**
	 * With a null throwable only the message is logged, with no trailing newline.
	 */
	public static void error(ProjectComponent element, String message) {
		error(element, message, null);
	}
	
	public static void error(Project project, String message) {
		error(project, message, null);
	}
	
	public static void warn(ProjectComponent element, String message) {
		warn(element, message, null);
	}
	
	public static void info(ProjectComponent element, String message) {
		info(element, message, null);
	}
	
	public static void verbose(ProjectComponent element, String message) {
		verbose(element, message, null);
	}
	
	public static void debug(ProjectComponent element, String message) {
		debug(element, message, null);
	}
	
	public static void error(ProjectComponent element, String message, Throwable t) {
		logMessage(element, message, Project.MSG_ERR, t);
	}
	
	public static void error(Project project, String message, Throwable t) {
		logMessage(project, message, Project.MSG_ERR, t);
	}
	
	public static void warn(ProjectComponent element, String message, Throwable t) {
		logMessage(element, message, Project.MSG_WARN, t);
	}
	
	public static void info(ProjectComponent element, String message, Throwable t) {
		logMessage(element, message, Project.MSG_INFO, t);
	}

	public static void verbose(ProjectComponent element, String message, Throwable t) {
		logMessage(element, message, Project.MSG_VERBOSE, t);
	}
	
	public static void debug(ProjectComponent element, String message, Throwable t) {
		logMessage(element, message, Project.MSG_DEBUG, t);
	}
	
	/**
	 * Only a RAMTask can carry the flag; any other component, a Project or null gives false.
	 */
	private static boolean isFailOnError(Object element) {
		
		if(element instanceof RAMTask) {
			if(((RAMTask)element).isFailOnError()) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Takes Object so the ProjectComponent and Project overloads share one body.
	 */
	private static void logMessage(Object element, String message, int level, Throwable t) {

		// A null message and a null throwable give an empty string, which is still logged.
		StringBuilder sb = new StringBuilder();
		if (message != null) {
			sb.append(message);
		}
		if (t != null) {
			sb.append("\n");
			sb.append(UtilitiesCommon.getStacktrace(t));
		}
		message = sb.toString(); 
		
		// The exception is thrown before logging, so a failing error is not also written to the
		// log; the throwable, possibly null, becomes the cause.
		if(level == Project.MSG_ERR) {
			if(isFailOnError(element)) {
				throw new BuildException(message, t);
			} 
		}
		
		// A null element, or one that is neither a component nor a project, is neither logged nor
		// thrown.
		if (element instanceof ProjectComponent) {
			((ProjectComponent) element).log(message, level);
		} else if (element instanceof Project) {
			((Project) element).log(message, level);
		}
		
	}
}
