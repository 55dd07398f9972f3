package com.ibm.ram.client.status;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Progress monitor handed to the session's longer operations; it reports nothing.
 */
public class RAMStatusMonitor extends NullProgressMonitor {
}
