/*
 * Serves context-sensitive help popups. For the contextId request parameter it fetches the help
 * system's context XML from the configured docPath over HTTP and renders it as an HTML fragment.
 * doGet reads the body with convertInputStreamToString, then calls processDescription and
 * processTopics in that order on the same response writer, so the description comes before the
 * list of topic links. On a 404, any other non-200 status or any exception, it writes the optional
 * "default" parameter text instead, or a localized error message if that is absent.
 */
package com.ibm.ram.repository.web;

import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.ssl.RAM1AccessUtils;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InfopopServlet extends HttpServlet {


	private static final long serialVersionUID = 1L;
	private static final String CONTEXT_ID_PARAM = "contextId";
	private static final String DEFAULT_PARAM = "default";

	private static final String TOPIC_EXT = "/index.jsp?topic=";
	/**
	 * Socket read timeout for the help request, in milliseconds (15 seconds).
	 */
	private static final Integer DEFAULT_SOCKET_TIMEOUT = new Integer(15000);
	
	private static Logger logger = Logger.getLogger(InfopopServlet.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RAM1AccessUtils.updateHTTPClientSSLProperties();
		response.setContentType("text/html");
		response.setCharacterEncoding(request.getCharacterEncoding());
		
		String contextId = request.getParameter(CONTEXT_ID_PARAM);
		String docPath = ConfigurationManager.getInstance().getProperty("docPath");
		// With docPath D and contextId X the request goes to
		// D/context?id=com.ibm.ram.web.cshelp.X; a null docPath becomes the text "null".
		String cshPath = new StringBuilder(String.valueOf(docPath)).append("/context?id=com.ibm.ram.web.cshelp.").append(contextId).toString();
		
		HttpClient httpClient = new HttpClient();
		GetMethod get = new GetMethod(cshPath);
		// add locale header
		get.addRequestHeader("Accept-Language",request.getHeader("Accept-Language"));
		get.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
		
		String defaultContent = request.getParameter(DEFAULT_PARAM);
		// After URL-encoding, every '+' is turned back into a space. For example, "Not found" ends
		// up as "Not found", while other special characters stay percent-encoded.
		if (defaultContent != null  && defaultContent.length() > 0 ){
			defaultContent = URLEncoder.encode(defaultContent, "UTF-8");
			defaultContent = defaultContent.replaceAll("\\+", " "); //$NON-NLS-1$
		}
		PrintWriter writer = response.getWriter();
		try{
			// Any exception thrown here or in the 200 branch, including XML parse errors, is
			// handled by the catch block below.
			httpClient.executeMethod(get);
			switch(get.getStatusCode()){
			case HttpServletResponse.SC_OK:		
					// read the body as UTF-8
					InputStream inputStream = get.getResponseBodyAsStream();
					String result = convertInputStreamToString(inputStream);		
					// Turning <b> tags into entity text keeps them as text inside the description
					// element. Otherwise they would become child elements, and getTextContent
					// would drop the tags. The text is then written out raw, so the bold markup
					// reaches the page.
					result = result.replace("<b>","&lt;b&gt;");
					result = result.replace("</b>","&lt;/b&gt;");
					
					// parse response
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// These settings stop the parser from loading external entities or external
					// DTDs that the fetched help XML refers to.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					factory.setExpandEntityReferences(false);
					Document document = factory.newDocumentBuilder().parse(
							new ByteArrayInputStream(result.getBytes("UTF-8")));
					processDescription(writer, document);
					// Topic hrefs are appended to docPath plus TOPIC_EXT to form the link targets.
					processTopics(writer, document, new StringBuilder(String.valueOf(docPath)).append(TOPIC_EXT).toString());
					break;
			case HttpServletResponse.SC_NOT_FOUND:
					// write error to logger
					logger.error(new StringBuilder("Help content not found: ").append(cshPath).toString());
					// write out message to page
					if (defaultContent != null  && defaultContent.length() > 0 )
						writer.write(defaultContent);
					else
						writer.write(WebMessages.getString("infopop_not_found")); //$NON-NLS-1$ 
					break;
			default:
					// write error to logger
					logger.error(new StringBuilder("Error retrieving help content (").append(get.getStatusCode()).append(" - ").append(get.getStatusText()).append("): ").append(cshPath).toString());
					// write out message to page
					if (defaultContent != null  && defaultContent.length() > 0 )
						writer.write(defaultContent);
					else
						writer.write(new StringBuilder(String.valueOf(WebMessages.getString("infopop_error"))).append("<p>").append(get.getStatusText()).append("</p>").toString()); //$NON-NLS-1$ 
					break;
			}
		}
		catch(Exception e){
			// write out message to page
			if (defaultContent != null  && defaultContent.length() > 0 )
				writer.write(defaultContent);
			else
				writer.write(new StringBuilder(String.valueOf(WebMessages.getString("infopop_error"))).append("<p>").append(e.getClass().getName()).append(":<br/>").append(e.getMessage()).append("</p>").toString()); //$NON-NLS-1$ 
		}
	}


	/**
	 * Writes a horizontal rule followed by one link per topic element, using its href and label
	 * attributes. If there are no topics, nothing is written, not even the rule.
	 */
	private void processTopics(PrintWriter writer, Document document, String path) {
		NodeList topics = document.getElementsByTagName("topic");
		if( topics == null || topics.getLength() <= 0){
			return;
		}
		writer.write("<br/><hr id=\"infopop_hr\"/>");
		for( int i = 0; i < topics.getLength(); i++ ){
			Element topic = (Element)topics.item(i);
			String href = new StringBuilder(String.valueOf(path)).append(topic.getAttribute("href")).toString();
			String label = topic.getAttribute("label");
			writer.write(new StringBuilder("<a href=\"").append(href).append("\" target=\"_blank\">").append(label).append("</a><br/>").toString());  //$NON-NLS-1$  //$NON-NLS-1$  //$NON-NLS-1$  //$NON-NLS-1$  //$NON-NLS-1$
		}
	}


	/**
	 * Only the first description element is used. Its newlines become <br/> so the line breaks
	 * show in HTML.
	 */
	private void processDescription(PrintWriter writer, Document document) {
		NodeList descriptions = document.getElementsByTagName("description");
		if (descriptions != null && descriptions.getLength() > 0){
			Element descElement = (Element)descriptions.item(0);
			String description = descElement.getTextContent();
			description = description.replace("\n", "<br/>"); //$NON-NLS-1$  //$NON-NLS-1$
			writer.write(description);
		}
	}

	/**
	 * Decodes the stream as UTF-8 line by line and adds "\n" after every line, including the last.
	 * If reading fails, an HTML error message is appended to the partial text and returned in its
	 * place, so the caller then tries to parse it. The stream is closed in every case.
	 */
	private String convertInputStreamToString(InputStream in) {
		StringBuilder sb = new StringBuilder();
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8")); 
			String line = null;
			while( (line = reader.readLine()) != null){
				sb.append(new StringBuilder(String.valueOf(line)).append("\n").toString()); //$NON-NLS-1$
			}
		}
		catch(IOException e){
			sb.append(new StringBuilder(String.valueOf(WebMessages.getString("infopop_error"))).append("<p>").append(e.getClass().getName()).append(":<br/>").append(e.getMessage()).append("</p>").toString()); //$NON-NLS-1$
		}
		finally{
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
}
