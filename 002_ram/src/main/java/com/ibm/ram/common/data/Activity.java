package com.ibm.ram.common.data;

/**
 * Base class of the activities recorded in the repository.
 */
public class Activity {
}
