package com.ibm.ram.repository.web;

import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.util.Utilities;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.internal.rest.RestContext;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.rest.RestUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * This class contains utility methods and constants for downloading artifacts and building artifact URLs.
 */
public class DownloadUtilities {

	public static final String ECLIPSE_UPDATESITE_XML = "site.xml";
	public static final String ECLIPSE_P2SITE_ARTIFACTS_JAR = "artifacts.jar";
	public static final String ECLIPSE_P2SITE_CONTENT_JAR = "content.jar";

	public static final String ECLIPSE_UPDATESITE_FEATURES = "features";
	public static final String ECLIPSE_UPDATESITE_PLUGINS = "plugins";

	/**
	 * Generate the URL of an artifact relative to the root of the repository.
	 * If it is not persisted it will return a URL suitable for accessing the staged file.
	 * @return the URL, or an empty string if it could not be encoded.
	 */
	public static String getArtifactURL(String guid, String version, String path, String name,
			boolean isPersisted, boolean isPreview, boolean isSubmissionAsset) {

		try {
			StringBuffer buf = new StringBuffer(
					FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath());
			if (isPreview) {
				buf.append(DownloadArtifact.downloadPreviewURI);
			} else {
				buf.append(DownloadArtifact.downloadURI);
			}

			// Staged files are addressed by guid alone, with no version or submission segment.
			if (!isPersisted) {
				buf.append(DownloadArtifact.uploadStagingURI);
				buf.append('/');
				buf.append(URLEncoder.encode(guid, "UTF-8"));
			} else {
				if (isSubmissionAsset) {
					buf.append(DownloadArtifact.submissionURI);
					buf.append('/');
				}
				buf.append(URLEncoder.encode(guid, "UTF-8"));
				buf.append('/');
				// An empty or null version becomes a single space, which is emitted as "%20". This
				// keeps the version segment present so the path that follows stays at the same
				// depth.
				if (version == null || version.equals(""))
					version = " ";
				buf.append(URLEncoder.encode(version, "UTF-8"));
			}
			// Path and name are appended only when both are non-null, so getAssetURL gets a URL
			// that ends at the version.
			if (path != null && name != null) {
				// Each path segment is encoded separately so its "/" separators survive encoding.
				// The tokenizer drops empty segments, so "/x//y" yields "/x/y".
				StringTokenizer pathTokens = new StringTokenizer(path, "/");
				while (pathTokens.hasMoreTokens()) {
					buf.append('/');
					buf.append(URLEncoder.encode(pathTokens.nextToken(), "UTF-8"));
				}
				buf.append('/');
				buf.append(URLEncoder.encode(name, "UTF-8"));
			}

			String url = buf.toString();
			// + is commonly taken by web servers to be a representation of a space,
			// so encode spaces as %20 instead.
			url = url.replaceAll("\\+", "%20");
			return url;
		} catch (UnsupportedEncodingException ignore) {
			// utf-8 should always work
		}

		// Reached only if UTF-8 encoding fails. Callers then get "" rather than null.
		return "";
	}
	
	/**
	 * Generate the URL of an asset relative to the root of the repository.
	 * If the asset is a submission it will return a URL suitable for accessing the submission.
	 */
	public static String getAssetURL(String guid, String version, boolean submission) {
		return getArtifactURL(guid, version, null, null, true, false, submission);
	}

	/**
	 * Generate the URL of an artifact relative to the root of the repository.
	 * If the artifact is not persisted it will return a URL suitable for accessing the staged file.
	 */
	public static String getArtifactURL(String guid, String version, String path, String name,
			boolean isSubmissionAsset, boolean isPersisted) {
		return getArtifactURL(guid, version, path, name, isPersisted, false, isSubmissionAsset);
	}
	
	/**
	 * Return a URI that is suitable for writing to the storage system.  The client may use
	 * a file system path so convert it if necessary.
	 * @param uriFromClient text or URI
	 * @return a URI relative to the current directory if the string is not a URI or is a file URI.
	 */
	public static URI getStorageAccessURI(String uriFromClient) {
		URI clientURI = null;
		try {
			clientURI = new URI(uriFromClient);
		} catch (URISyntaxException e) {
			clientURI = null;
		}

		// A string that parses as a URI without a scheme, such as "docs/a.txt", is returned as
		// parsed.
		if (clientURI == null || (clientURI != null && "file".equals(clientURI.getScheme()))) {
			// treat the string as a file path
			File uriFile = new File(uriFromClient);
			// Relativizing against the current directory gives a relative URI when the file lies
			// below it. Otherwise URI.relativize returns the file URI unchanged.
			clientURI = new File("").toURI().relativize(uriFile.toURI());
		}
		return clientURI;
	}

	/**
	 * Write the given stream to the response as a file download.
	 * 
	 * @param facesContext
	 * @param isInfo the stream to download and its information.
	 * @param fileName name of the file, used for the content disposition and to look up the mime type.
	 * @param description optional text sent as the Content-Description header.
	 * @return an empty string. Used as navigation string of the page.
	 * @throws IOException 
	 */
	public static String downloadFile(FacesContext facesContext, InputStreamInformation isInfo, String fileName,
			String description) throws IOException {

		// Without a servlet response, nothing is written and "" is still returned.
		if (facesContext != null && facesContext.getExternalContext().getResponse() instanceof HttpServletResponse) {
			// This check comes before the try, so the finally block below never closes a null
			// stream.
			if (isInfo == null) {
				throw new RAMmessageException("Cannot retrieve asset file from repository");
			}
			try {
				HttpServletResponse response = (HttpServletResponse) facesContext.getExternalContext().getResponse();
				// The stream's own content type wins. Otherwise the servlet's mapping for the file
				// name is used. If neither exists, no type is set.
				if (isInfo.getContentType() != null) {
					response.setContentType(isInfo.getContentType());
				} else {
					if (facesContext.getExternalContext().getContext() instanceof ServletContext) {
						ServletContext sltContext = (ServletContext) facesContext.getExternalContext().getContext();
						String mimeType = sltContext.getMimeType(fileName);
						if (mimeType != null) {
							response.setContentType(mimeType);
						}
					}
				}
				if (isInfo.getEtag() != null) {
					response.addHeader("Etag", isInfo.getEtag());
				}
				if (isInfo.getLastmodified() != -1) {
					response.addDateHeader("Last-Modified", isInfo.getLastmodified());
				}

				response.setHeader("Content-Disposition", DownloadArtifact.getPOSTContentDisposition(fileName, "",
						facesContext, isInfo, 0L));

				// Content-Length is sent only for an exact size, so an estimate never truncates or
				// stalls the download.
				if (isInfo.isExactSize()) {
					response.setHeader("Content-Length", Long.toString(isInfo.getSize()));
				}
				
				if (description != null) {
					// A CR or LF inside a header value would end the header early.
					response.setHeader("Content-Description", stripLineSeparators(description));
				}

				ServletOutputStream sos = response.getOutputStream();
				try {
					UtilitiesCommon.copyStreams(isInfo.getIs(), sos, null, true, true);
				} finally {
					// The response is marked complete even if copying fails, so JSF does not
					// render a page after partial output.
					facesContext.responseComplete();
				}
			} finally {
				isInfo.getIs().close();
			}
		}
		return "";
	}

	/**
	 * Replace newline and carriage return characters with periods.  
	 * @param shortDescription
	 * @return
	 */
	private static String stripLineSeparators(String shortDescription) {
		// For example, "a\r\nb" becomes "a..b".
		String sd = shortDescription;
		sd = sd.replace('\r', '.');
		sd = sd.replace('\n', '.');
		return sd;
	}

	/**
	 * This only matches double-quoted src or href values that begin directly with "artifacts/", in
	 * any letter case.
	 */
	private static final Pattern MAKE_ABSOLUTE_PATTERN = Pattern.compile("(src=\"|href=\")artifacts/",
			Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

	/**
	 * Rewrite links to uploaded artifacts on this server to relative artifact links.
	 * 
	 * @param contents
	 *            text to rewrite.
	 * @return
	 */
	public static String makeArtifactUrlsRelative(final String contents) {
		if (UtilitiesCommon.isEmptyString(contents)) {
			return contents;
		}
		// The server path is escaped so characters such as "." and ":" match literally.
		String escapedServerPath = Utilities.escapeRegexChars(getServerRequestPath());
		String art = new StringBuilder("((src=\")|(href=\"))").append(escapedServerPath).append(
				"/artifact/upload/[^/]+/").toString();
		String replacement = "$1artifacts/";
		Pattern p = Pattern.compile(art, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		return p.matcher(contents).replaceAll(replacement);
	}

	/**
	 * Rewrite relative artifact links to absolute links to the artifacts of the given asset.
	 * @param contents
	 * @param guid
	 * @param version
	 * @return
	 */
	public static String makeRelativeArtifactUrlsAbsolute(final String contents, String guid, String version) {
		if (contents == null || contents.length() == 0)
			return contents;

		try {
			guid = URLEncoder.encode(guid, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
		}
		try {
			version = URLEncoder.encode(version, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
		}
		String serverPath = Utilities.escapeRegexChars(getServerRequestPath());
		guid = Utilities.escapeRegexChars(guid);
		version = Utilities.escapeRegexChars(version);

		String artReplacement = new StringBuilder("$1").append(serverPath).append("/artifact/").append(guid).append(
				"/").append(version).append("/").toString();
		return MAKE_ABSOLUTE_PATTERN.matcher(contents).replaceAll(artReplacement);
	}

	/**
	 * Rewrite relative artifact links to absolute links to the uploaded artifacts of the given submission.
	 * @param contents
	 * @param submissionId
	 * @return
	 */
	public static String makeRelativeArtifactUrlsUpdateAbsolute(final String contents, String submissionId) {
		if (contents == null || contents.length() == 0)
			return contents;

		try {
			submissionId = URLEncoder.encode(submissionId, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
		}

		String serverPath = Utilities.escapeRegexChars(getServerRequestPath());
		submissionId = Utilities.escapeRegexChars(submissionId);

		String artReplacement = new StringBuilder("$1").append(serverPath).append("/artifact/upload/").append(
				submissionId).append("/").toString();
		return MAKE_ABSOLUTE_PATTERN.matcher(contents).replaceAll(artReplacement);
	}

	private static String getServerRequestPath() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		StringBuffer url = ((HttpServletRequest) facesContext.getExternalContext().getRequest()).getRequestURL();
		String contextRoot = facesContext.getExternalContext().getRequestContextPath();
		// skip protocol://
		int i = url.indexOf("://") + 3;
		int index;
		if (i > -1) {
			// With the root context "" the server path ends at the first '/' after the host; searching
			// for "" gave the position right after "://", so the path became "http://".
			index = url.indexOf(contextRoot.length() == 0 ? "/" : contextRoot, i);
		} else {
			index = url.indexOf(contextRoot);
		}
		url.setLength(index + contextRoot.length());
		return url.toString();
	}

	public static String convertPathToWebServicesWAR(String path) {
		String processed = null;
		if (path != null) {
			processed = path;
			// grab the location to RAM.war
			String webWARContextPath = new StringBuilder(String.valueOf(FacesContext.getCurrentInstance().
					getExternalContext().getRequestContextPath())).append("/").toString();
			// grab the location to RAMSecure.war
			String webServicesWARPath = ConfigurationManager.getInstance().getProperty("com.ibm.ram.ws.path");
			webServicesWARPath = new StringBuilder(String.valueOf(webServicesWARPath)).append("/RAMSecure/").toString();
			if (processed.startsWith(webWARContextPath)) {
				processed = new StringBuilder(String.valueOf(webServicesWARPath)).append(processed.substring(webWARContextPath
						.length())).toString();
			} else if (processed.startsWith(new StringBuilder("/").append(webWARContextPath).toString())) {
				processed = new StringBuilder(String.valueOf(webServicesWARPath)).append(processed.substring(webWARContextPath
						.length() + 1)).toString();
			}
		}
		return processed;
	}

	public static RestContext createRequestContext(HttpServletRequest request) throws URISyntaxException {
		RestContext context = new RestContext();
		String requestBase = getRequestBase(request);
		// Throws URISyntaxException when the computed base is not a valid URI.
		context.setBaseURI(new URI(requestBase));
		RepositorySessionHandler rsh = RepositorySessionHandler.getRepositorySessionHandler();
		context.setLocale(rsh.getLocale());
		context.setUser(RestUtils.getUser(rsh.getCurrentUser(), requestBase));
		return context;
	}

	public static RequestStatus createRequestStatus(final HttpServletRequest request) {

		return new RequestStatus.BasicRequestStatus() {
		
			private long ifmodifiedsince;
			private String[] ifnonematch;
			private long ifunmodifiedsince;
			private String[] ifmatch;
			private RequestStatus.HTTPMethod method;


			{
				try {
					method = RequestStatus.HTTPMethod.valueOf(request.getMethod());
				} catch (IllegalArgumentException iae) {
					method = RequestStatus.HTTPMethod.GET;
				}
				String h = request.getHeader("If-Modified-Since");
				if (h != null) {
					ifmodifiedsince = request.getDateHeader("If-Modified-Since");
				}
				h = request.getHeader("If-None-Match");
				if (h != null) {
					ifnonematch = parseIfETAG(h);
				}
				h = request.getHeader("If-Unmodified-Since");
				if (h != null) {
					ifunmodifiedsince = request.getDateHeader("If-Unmodified-Since");
				}
				h = request.getHeader("If-Match");
				if (h != null) {
					ifmatch = parseIfETAG(h);
				}
			}

			@Override
			protected long getIfModifiedSince() {
				return ifmodifiedsince;
			}

			@Override
			protected String[] getIfNoneMatch() {
				return ifnonematch;
			}

			@Override
			protected String[] getIfMatch() {
				return ifmatch;
			}

			@Override
			protected long getIfUnmodifiedSince() {
				return ifunmodifiedsince;
			}

			@Override
			public RequestStatus.HTTPMethod getMethod() { 
				return method;
			}

			@Override
			public boolean isGetOrHead() {  
				switch (method) {
				case GET:
				case HEAD:
					return true;
				default:
				}
				return false;
			}
			
			public boolean isHead() {
				if (method == RequestStatus.HTTPMethod.HEAD) {
					return true;
				}
				return false;
			}
		};
	}
	
	/**
	 * Construct a string corresponding to the host contexts.  This can be used for constructing the base URI-path that will be used for referencing this website.
	 * @param request
	 * @return
	 */
	public static String getRequestBase(HttpServletRequest request) {
		String requestURL = request.getRequestURL().toString(); 
		String context = request.getContextPath();
		String requestURI = request.getRequestURI();
		return JAXButil.computeBase(requestURL, context, requestURI);
	}

}
