package com.ibm.ram.internal.client.ant.tasks;

import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.ant.RAMPropertyHelper;

import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.PropertyHelper;

/**
 * Adds a RAMPropertyHelper to the project's property helper chain.
 */
public class RAMPropertyHelperTask extends RAMTask {
    
    /**
     * {@inheritDoc}
     */
    public void execute() throws BuildException {
        try {
            super.execute();
            
            //Append a RAMPropertyHelper to the end of the chain unless one
            //already follows the project's helper.
            PropertyHelper helper = PropertyHelper.getPropertyHelper(getProject());
            PropertyHelper first = helper;
            // The walk starts at the project's own helper and stops at the first RAMPropertyHelper
            // after it. This keeps repeated runs from appending duplicates.
            while(first.getNext() != null){
                first = (PropertyHelper) first.getNext();
                if (first instanceof RAMPropertyHelper)
                    return;
            }
            // first is now the tail of the chain, so the new helper is consulted after all the
            // existing ones.
            first.setNext(new RAMPropertyHelper(getProject()));
        } catch (Exception e){
            LoggingUtil.error(this, e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public List getChildren() {
        // With no children, setSession has nothing to pass the session on to.
        return null;
    }

}
