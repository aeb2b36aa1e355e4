/*
 * Adapts the library's one-argument serve to a six-argument abstract serve that subclasses
 * implement. It also adds Response constructors that build a body from a string, or from a stream
 * with an exact length.
 */
package com.talromex.kuqi.media.middleware;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The local HTTP server's base, over org.nanohttpd's NanoHTTPD: the request is handed to serve
 * already split into uri, method, headers and decoded query parameters.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	private final int port;

	public NanoHTTPD(String hostname, int port) {
		super(hostname, port);
		// Kept so that getPort returns the port exactly as it was passed in.
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public abstract Response serve(HTTPSession session, String uri, Method method,
			Map<String, String> headers, Map<String, String> parms, Map<String, String> files);

	@SuppressWarnings("deprecation")
	@Override
	public fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
		// The session is cast to HTTPSession, and files is always a new, empty map.
		return serve((HTTPSession) session, session.getUri(), session.getMethod(),
				session.getHeaders(), session.getParms(), new HashMap<String, String>());
	}

	public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

		/**
		 * Sends exactly length bytes of data.
		 */
		public Response(IStatus status, String mimeType, InputStream data, long length) {
			super(status, mimeType, data, length);
		}

		public Response(IStatus status, String mimeType, String text) {
			// Encoded as UTF-8, so the length counts bytes: "é" is one char but two bytes.
			this(status, mimeType, text.getBytes(Charset.forName("UTF-8")));
		}

		private Response(IStatus status, String mimeType, byte[] bytes) {
			super(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
		}

		public Response(String text) {
			this(Status.OK, MIME_HTML, text);
		}
	}
}
