package com.ibm.ram.repository.rest;

import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.internal.jaxb.util.RestUrls;
import com.ibm.ram.internal.rest.Request;
import com.ibm.ram.internal.rest.ResourceNotFoundException;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.storage.StorageAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Changes a client makes over several requests and that take effect together. A PUT or POST with
 * the header <code>startTransaction: true</code> starts one, and its response names it in the
 * header <code>transactionId</code>; the later requests name it in the same header (the contents
 * of artifacts are put at <code>internal/drafts/assets/&lt;transactionId&gt;/artifacts/...</code>).
 * The request with the header <code>commitTransaction: true</code> ends it: the changes it holds
 * are then made, in the order they were sent. Only the user who started a transaction uses it.
 */
class RestTransaction {

	/**
	 * A change held by the transaction until it is committed.
	 */
	interface Change {
		void apply(RestTransaction transaction);
	}

	/** the open transactions, by id */
	private static final Map<String, RestTransaction> transactions = new HashMap<String, RestTransaction>();

	private final String id;

	private final String uid;

	/** the contents of artifacts put in the transaction */
	private final DeltaAssetFileBuilder delta = new DeltaAssetFileBuilder(StorageAccess.getTempDirectory(), true);

	private final List<Change> changes = new ArrayList<Change>();

	private RestTransaction(String id, String uid) {
		this.id = id;
		this.uid = uid;
	}

	/**
	 * @return the transaction the request starts or names, or null if it is in none
	 * @throws ResourceNotFoundException if the transaction it names is not open
	 */
	static RestTransaction get(Request request, IUser user) {
		// parseBoolean is true only for "true", in any case. A missing header does not start a
		// transaction.
		if (Boolean.parseBoolean(request.getHeader(RestUrls.HEADER_START_TRANS))) {
			RestTransaction transaction = new RestTransaction(UniqueIDGenerator.getUniqueID(), user.getUid());
			synchronized (transactions) {
				transactions.put(transaction.id, transaction);
			}
			return transaction;
		}
		String id = request.getHeader(RestUrls.HEADER_TRANS_ID);
		// With no transactionId header the request is in no transaction. This is not an error.
		return id == null ? null : get(id, user);
	}

	/**
	 * @throws ResourceNotFoundException if no such transaction is open
	 * @throws RAMEntitlementException if another user started it
	 */
	static RestTransaction get(String id, IUser user) {
		RestTransaction transaction;
		synchronized (transactions) {
			transaction = transactions.get(id);
		}
		if (transaction == null) {
			throw new ResourceNotFoundException("No transaction " + id + " is open"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Only the user who started the transaction may add to it or commit it.
		if (!transaction.uid.equals(user.getUid())) {
			throw new RAMEntitlementException(user.getUid(), 0, "The transaction " + id + " is not the user's"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return transaction;
	}

	/**
	 * @return true if the request ends its transaction
	 */
	static boolean isCommit(Request request) {
		return Boolean.parseBoolean(request.getHeader(RestUrls.HEADER_COMMIT_TRANS));
	}

	String getId() {
		return id;
	}

	/**
	 * @return the contents of the artifacts put in the transaction
	 */
	DeltaAssetFileBuilder getDelta() {
		return delta;
	}

	/**
	 * Synchronized with commit(), so no change can be added while the list is being applied.
	 */
	synchronized void add(Change change) {
		changes.add(change);
	}

	/**
	 * Makes the changes, in order, and closes the transaction. A change that fails stops the
	 * commit; the changes before it stay made.
	 */
	synchronized void commit() {
		// The id is removed before the changes run. After a failing commit the transaction cannot
		// be retried, and requests naming it get 404.
		synchronized (transactions) {
			transactions.remove(id);
		}
		try {
			for (Change change : changes) {
				change.apply(this);
			}
		} finally {
			// The artifact contents are closed whether every change applied or one threw.
			delta.close();
		}
	}
}
