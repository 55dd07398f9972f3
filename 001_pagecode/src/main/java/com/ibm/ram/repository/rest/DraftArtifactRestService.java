package com.ibm.ram.repository.rest;

import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.rest.InputStreamRequest;
import com.ibm.ram.internal.rest.RAMRestException;
import com.ibm.ram.internal.rest.Request;
import com.ibm.ram.internal.rest.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * The content of an artifact put in a transaction,
 * <code>internal/drafts/assets/&lt;transactionId&gt;/artifacts/&lt;path&gt;/&lt;name&gt;</code>
 * (see {@link RestTransaction}): PUT gives the artifact's bytes, which the assets put in the
 * transaction take for their file artifacts of that path and name.
 */
class DraftArtifactRestService extends RepositoryRestService {

	/**
	 * The path is expected to hold the transaction, the artifact's path and its name, in that
	 * order.
	 */
	DraftArtifactRestService(Request request) {
		super(request);
	}

	public Response doPut() {
		String[] identifiers = JAXBLinksUtil.getDraftArtifactIdentifiers(getPath());
		// A path that names no artifact is refused before the transaction is looked up. The
		// artifact's path may be empty, but its name may not.
		if (identifiers == null || identifiers[2].length() == 0) {
			throw new BadRequestException("An artifact is named by its transaction, path and name: " + getPath()); //$NON-NLS-1$
		}
		// Only the transaction's own user gets it, and the identifier is URL-decoded first.
		RestTransaction transaction = RestTransaction.get(JAXButil.urlDecode(identifiers[0]), getSignedInUser());
		DeltaAssetFileBuilder delta = transaction.getDelta();
		try {
			// PUTs to the same transaction are serialized, so creating the file and adding it to
			// the delta never interleave with another artifact's.
			synchronized (transaction) {
				File file = delta.createArtifactFile(identifiers[1], identifiers[2]);
				UtilitiesCommon.copyStreams(((InputStreamRequest) getRequest()).getInputStream(), new FileOutputStream(file),
						null, false, true);
				delta.addFileToDelta(file);
			}
		} catch (IOException e) {
			throw new RAMRestException(e);
		}
		// On success the body is empty, so the status is 204.
		Response response = new Response(getContext());
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		return response;
	}
}
