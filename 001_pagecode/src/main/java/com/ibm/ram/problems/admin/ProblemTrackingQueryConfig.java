package com.ibm.ram.problems.admin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A query of a problem tracker that a community keeps in the problems configuration of one of its
 * connections (see {@link ProblemsConfig}).
 */
public abstract class ProblemTrackingQueryConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the query configuration's id; -1 for one not stored yet
	 */
	public abstract int getId();

	public abstract void setId(int id);

	/**
	 * @return the id of the problems configuration the query belongs to
	 */
	public abstract int getProblemsConfigId();

	/**
	 * @return a copy to edit; the query configuration is changed only when the copy is stored
	 */
	public ProblemTrackingQueryConfig createWorkingCopy() throws IOException, ClassNotFoundException {
		// Every field of a subclass must be serializable, or NotSerializableException, an
		// IOException, is thrown.
		return (ProblemTrackingQueryConfig) copy(this);
	}

	/**
	 * @return a deep copy of the object, made by serializing it
	 */
	static Object copy(Serializable object) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing flushes everything written into the byte array before it is read back.
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		try {
			// The copy shares nothing with the original; objects it refers to are copied too.
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
