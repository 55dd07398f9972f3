package com.ibm.ram.internal.client.ant.tasks;

import com.ibm.ram.client.RAMSession;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.ant.types.RAMDataType;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public abstract class RAMTask extends Task {
	private RAMSession session;
	private boolean failOnError = true;
	
    /**
     * Logs an error unless the running ant version is a 1.7.x release.
     */
    protected void checkAntVersion(){
    	// The check needs ant.version to be set, and it accepts only strings containing " 1.7.",
    	// for example "Apache Ant version 1.7.1".
    	String antVersion = (String) getProject().getProperty("ant.version"); //$NON-NLS-1$
    	if (antVersion.indexOf(" 1.7.") == -1){ //$NON-NLS-1$
    		LoggingUtil.error(this, MessageFormat.format(
    				ClientMessages.getString("Ant.UnsupportedAntVersion"),antVersion)); //$NON-NLS-1$
    	}
    }
    
	/**
	 * {@inheritDoc}
	 */
	public void execute() throws BuildException {
        // Subclasses call this first, so an unsupported Ant version is reported before any server
        // work.
        checkAntVersion();
	}
	
	public RAMSession getSession(){
		return session;
	}
	
	public boolean isFailOnError(){
		return failOnError;
	}
	
	/**
	 * The session is pushed to every RAMDataType child already added. Children added later get it
	 * in add(), so either order of the server attribute and the child elements works.
	 */
	public void setSession(RAMSession session){
		this.session = session;
		List children = getChildren();
        if (children != null){
            Iterator iter = children.iterator();
            while (iter.hasNext()){
            	Object child = iter.next();
            	if (child instanceof RAMDataType) {
            		((RAMDataType)child).setSession(getSession());
            	}
            }
        }
	}
	
	/**
	 * If the task should fail if an error occurs.
	 * @param failOnError true to fail on error (default), false if the build should 
	 * continue on failure.
	 */
	public void setFailOnError(boolean failOnError){
		this.failOnError = failOnError;
	}
	
    /**
     * Gets the children elements.
     * @return list of child elements, null if there are no children elements.
     */
    public abstract List getChildren();
}
