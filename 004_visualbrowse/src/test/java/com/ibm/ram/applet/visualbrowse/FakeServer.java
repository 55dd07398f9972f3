package com.ibm.ram.applet.visualbrowse;

import com.ibm.ram.internal.common.data.SearchAssetInformationSO;
import com.ibm.ram.internal.common.data.SearchOwnerInformationSO;
import com.ibm.ram.internal.common.data.SearchRelationshipInformationSO;
import com.ibm.ram.internal.common.data.SearchResultSO;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A loopback HTTP server for the tests: it answers each path with the replies queued for it (the
 * last one again when the queue runs out) and keeps every request. Each request is answered on its
 * own thread, after the set delay.
 */
class FakeServer extends Thread {

	/** A request as the server got it. */
	static class Request {
		final String method;
		final String path;
		final String body;

		/** When the request was read, and when its answer began to be sent (0 until then). */
		final long received = System.nanoTime();
		volatile long answered;

		Request(String method, String path, String body) {
			this.method = method;
			this.path = path;
			this.body = body;
		}
	}

	private final ServerSocket socket;

	private final Map<String, LinkedList<String>> replies = new HashMap<String, LinkedList<String>>();

	final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	/** How long each answer waits, in ms. */
	volatile long delay = 0;

	FakeServer() throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	/** The web program's URL, ending with '/'. */
	String getServerURL() {
		return "http://127.0.0.1:" + socket.getLocalPort() + "/ram/";
	}

	synchronized void reply(String path, String body) {
		if (!replies.containsKey(path))
			replies.put(path, new LinkedList<String>());
		replies.get(path).add(body);
	}

	private synchronized String nextReply(String path) {
		LinkedList<String> queue = replies.get(path);
		if (queue == null)
			return null;
		return (queue.size() > 1) ? queue.removeFirst() : queue.getFirst();
	}

	/** The requests to a path, in order. */
	List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		synchronized (requests) {
			for (Request r : requests) {
				if (r.path.equals(path))
					found.add(r);
			}
		}
		return found;
	}

	void close() throws IOException {
		socket.close();
	}

	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				new Thread() {
					public void run() {
						try {
							try {
								answer(client);
							} finally {
								client.close();
							}
						} catch (Exception e) {
							// the client went away
						}
					}
				}.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void answer(Socket client) throws IOException, InterruptedException {
		InputStream in = client.getInputStream();
		String[] requestLine = readLine(in).split(" ");
		int length = 0;
		for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
			if (header.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
		}
		byte[] body = new byte[length];
		for (int read = 0; read < length;) {
			read += in.read(body, read, length - read);
		}
		Request request = new Request(requestLine[0], requestLine[1], new String(body, "UTF-8"));
		requests.add(request);
		String reply = nextReply(requestLine[1]);
		Thread.sleep(delay);
		request.answered = System.nanoTime();
		byte[] out = (reply == null) ? new byte[0] : reply.getBytes("UTF-8");
		OutputStream os = client.getOutputStream();
		os.write(((reply == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
				+ "\r\nContent-Type: application/json\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		os.write(out);
		os.flush();
	}

	/**
	 * An asset of version 1.0 owned by alice, related to the assets with the given GUIDs (version
	 * 1.0).
	 */
	static SearchAssetInformationSO asset(String guid, String name, String... related) {
		SearchAssetInformationSO asset = new SearchAssetInformationSO();
		asset.getIdentification().setGUID(guid);
		asset.getIdentification().setVersion("1.0");
		asset.setName(name);
		asset.setTypeName("Component");
		asset.setStateName("Approved");
		SearchRelationshipInformationSO[] relationships = new SearchRelationshipInformationSO[related.length];
		for (int i = 0; i < related.length; i++) {
			relationships[i] = new SearchRelationshipInformationSO();
			relationships[i].setRelatedAssetId(related[i]);
			relationships[i].setRelatedAssetVersion("1.0");
		}
		asset.setRelationshipInformation(relationships);
		SearchOwnerInformationSO owner = new SearchOwnerInformationSO();
		owner.setId("alice");
		asset.setSearchOwnerInformation(new SearchOwnerInformationSO[] { owner });
		return asset;
	}

	/** The JSON reply of a search that found the assets. */
	static String searchReply(SearchAssetInformationSO... assets) {
		SearchResultSO result = new SearchResultSO();
		result.setSearchAssets(assets);
		result.setTotalResultsCount(assets.length);
		return JsonUtil.getGson().toJson(result);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r')
				line.write(c);
		}
		return line.toString("UTF-8");
	}
}
