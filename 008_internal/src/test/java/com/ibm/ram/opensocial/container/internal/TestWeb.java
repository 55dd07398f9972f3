package com.ibm.ram.opensocial.container.internal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/**
 * For the tests: a tiny HTTP server on the loopback address that answers GETs with fixed pages, and
 * servlet objects made with {@link Proxy}.
 */
class TestWeb implements Runnable {

	/* path -> status line and headers, body */
	final Map<String, String[]> pages = new HashMap<String, String[]>();

	final ServerSocket socket;

	TestWeb() throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this);
		// A daemon thread, so the endless accept loop never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + socket.getLocalPort() + path;
	}

	/**
	 * @param head the status line and headers, such as "200 OK\r\nContent-Type: text/xml"
	 */
	void page(String path, String head, String body) {
		pages.put(path, new String[] { head, body });
	}

	public void run() {
		while (true) {
			try {
				Socket client = socket.accept();
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
					// From "GET /path HTTP/1.1" this takes the second token. A query string stays
					// part of the path looked up.
					String path = in.readLine().split(" ")[1];
					// Headers are read up to the blank line before answering; request bodies are
					// never read.
					for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
						/* headers are not needed */
					}
					String[] page = pages.get(path);
					if (page == null) {
						// An unknown path gets 404 with an empty body.
						page = new String[] { "404 Not Found", "" };
					}
					byte[] body = page[1].getBytes("UTF-8");
					OutputStream out = client.getOutputStream();
					// Content-Length counts UTF-8 bytes, not chars. Connection: close matches
					// closing the socket after each answer.
					out.write(("HTTP/1.1 " + page[0] + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
							.getBytes("UTF-8"));
					out.write(body);
					out.flush();
				} finally {
					client.close();
				}
			} catch (IOException e) {
				// Any IOException, from accept or from serving one client, ends the server thread.
				return;
			}
		}
	}

	/**
	 * @param answers method name and answer pairs; other methods answer null, false or 0
	 */
	static <T> T mock(Class<T> type, Object... answers) {
		final Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < answers.length; i += 2) {
			// Answers must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
			map.put((String) answers[i], answers[i + 1]);
		}
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// For a one-argument call, "name:argument" (as in getParameter:url) wins.
				// Otherwise the plain name answers whatever the argument.
				String key = args != null && args.length == 1 && map.containsKey(method.getName() + ":" + args[0])
						? method.getName() + ":" + args[0] : method.getName();
				if (map.containsKey(key)) {
					return map.get(key);
				}
				Class<?> result = method.getReturnType();
				// Returning null for a primitive return type would throw, so boolean and int get
				// defaults.
				if (result == boolean.class) {
					return Boolean.FALSE;
				}
				if (result == int.class) {
					return Integer.valueOf(0);
				}
				return null;
			}
		}));
	}

	/**
	 * @return a response whose body goes to the buffer
	 */
	static HttpServletResponse response(final ByteArrayOutputStream body) {
		// Only the output stream is answered; status, headers and content type are not recorded.
		return mock(HttpServletResponse.class, "getOutputStream", new ServletOutputStream() {
			@Override
			public void write(int b) {
				body.write(b);
			}

			@Override
			public boolean isReady() {
				// Always ready, so a writer never waits for a listener.
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		});
	}
}
