/*
 * Runs an embedded HTTP server on NanoHTTPD that feeds song bytes to a player by URL, picking the
 * path from the source query parameter. For local files it skips an encryption header when
 * present, honours one byte range, and streams that slice through a pipe filled by a worker
 * thread. For remote songs it POSTs a listen request to the app server, forwards the start of the
 * range, and relays the upstream body with headers computed from its length. Any exception becomes
 * a 500 response, and an unknown source gets a 400.
 */
package com.talromex.kuqi.media.middleware;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.talromex.kuqi.config.EncryptConfig;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.request.RequestFactory;
import com.talromex.kuqi.controller.task.executor.DownloadTaskExecutor;
import com.talromex.kuqi.utils.IOUtils;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.SDCardUtils;
import com.talromex.kuqi.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MediaHTTPServer extends NanoHTTPD {
	/**
	 * Counter shared by all instances; logRequest tags each logged line with it so the lines of
	 * one request can be grouped.
	 */
	private static int id = 0;
	private Context context;

	/**
	 * Constructs an HTTP server on given host and port.
	 * 
	 * @param port
	 */
	public MediaHTTPServer(Context context, String host, int port) {
		super(host, port);
		this.context = context;
	}

	@Override
	public Response serve(final HTTPSession session, String uri, Method method,
			final Map<String, String> headers, final Map<String, String> parms,
			Map<String, String> files) {
		Response response;
		try {
			logRequest(session, uri, method, headers, parms, files);
			String source = parms.get("source");
			if ("local".equals(source)) {
				// Comparing canonical paths resolves '..' segments and symbolic links. The
				// appended separator stops a sibling directory whose name merely begins with the
				// song directory's name from matching. A rejected path reaches the outer catch and
				// becomes a 500.
				final String filePath = parms.get("filePath");
				// Only files inside the song directory are served.
				if (!new File(filePath).getCanonicalPath().startsWith(new File(
						SDCardUtils.getSongDirectoryPath(null)).getCanonicalPath() + File.separator))
					throw new FileNotFoundException(filePath);
				final RandomAccessFile file = new RandomAccessFile(filePath,
						"r");
				// Encrypted files begin with a header of getMxrpSize() bytes that is never sent.
				// All range math uses totalLength, which excludes the header, and offset is added
				// back only when seeking.
				long firstSize = 0;
				if (DownloadTaskExecutor.isEncryptFile(filePath))
					firstSize = EncryptConfig.getMxrpSize();
				final long offset = firstSize;
				long totalLength = file.length() - firstSize;
				Response.Status responseCode;
				long rangeBegin, rangeEnd;
				boolean isRequestPartial = StringUtils.containsKeyIgnoreCase(
						headers, "range");
				// Example with a 1000-byte file and no header: 'bytes=200-' gives 200..999 with
				// status 206, and no Range header gives 0..999 with 200.
				if (isRequestPartial) {
					responseCode = Response.Status.PARTIAL_CONTENT;
					String byteRangeString = (String) StringUtils
							.getValueOfKeyIgnoreCase(headers, "range");
					Range range = parseHTTPRangeString(byteRangeString,
							totalLength);
					rangeBegin = range.rangeBegin;
					rangeEnd = range.rangeEnd;
				} else {
					responseCode = Response.Status.OK;
					rangeBegin = 0;
					rangeEnd = totalLength - 1;
				}
				if (isRequestPartial
						&& !isRangeSatisfiable(rangeBegin, rangeEnd, totalLength)) {
					responseCode = Response.Status.RANGE_NOT_SATISFIABLE;
					IOUtils.closeSilently(file);
					response = new Response(responseCode,
							"application/octet-stream", "");
				} else {
					final long todo = rangeEnd - rangeBegin + 1;
					// The pipe lets the response start while a worker thread copies the slice. The
					// thread owns file and closes it in finally, so this path must not close it.
					final PipedOutputStream pos = new PipedOutputStream();
					PipedInputStreamConnection pis = new PipedInputStreamConnection(
							pos);
					pos.connect(pis);
					final long rangeStart = rangeBegin;
					new Thread() {
						@Override
						public void run() {
							try {
								file.seek(rangeStart + offset);
								byte[] buffer = new byte[8192];
								long done = 0;
								int toload = (int) ((todo - done) / buffer.length > 0 ? buffer.length
										: (todo - done) % buffer.length);
								while (done < todo) {
									int count = file.read(buffer, 0, toload);
									if (count == -1) {
										break;
									}
									done += count;
									pos.write(buffer, 0, count);
									pos.flush();
									toload = (int) ((todo - done)
											/ buffer.length > 0 ? buffer.length
											: (todo - done) % buffer.length);
								}
							} catch (Exception e) {
								LogUtils.w("", e);
							} finally {
								IOUtils.closeSilently(file);
							}
						}
					}.start();
					response = new Response(responseCode,
							"application/octet-stream", pis, todo);
					response.addHeader("Accept-Ranges", "bytes");
					// Positions exclude the encryption header, e.g. 'bytes 200-999/1000'.
					if (isRequestPartial)
						response.addHeader("Content-Range", "bytes "
								+ rangeBegin + "-" + rangeEnd + "/"
								+ totalLength);
				}
			} else if ("remote".equals(source)) {
				if (uri.startsWith("/")) {
					uri = uri.substring(1);
				}
				// After the leading slash is dropped, the second path segment is the song id, e.g.
				// '/a/42' gives '42'. A path with fewer segments throws and ends as a 500.
				String songId = uri.split("/")[1];
				Response.Status responseCode = Response.Status.OK;
				InputStream is = null;
				long rangeBegin = 0, rangeEnd = 0, done = 0, todo = 0;
				boolean isRequestPartial = StringUtils.containsKeyIgnoreCase(
						headers, "range");
				// Only the start of the client's range is forwarded. Upstream is asked for
				// everything from done onward, and an open end is recomputed below.
				if (isRequestPartial) {
					LogUtils.d("request is Partial");
					responseCode = Response.Status.PARTIAL_CONTENT;
					String byteRangeString = (String) StringUtils
							.getValueOfKeyIgnoreCase(headers, "range");
					Range range = parseHTTPRangeString(byteRangeString);
					rangeBegin = range.rangeBegin;
					rangeEnd = range.rangeEnd;
					done = rangeBegin;
				}
				HttpURLConnection connection;
				try {
					LogUtils.d("server start");
					Request request = RequestFactory.produceListenSongRequest(
							songId, true);
					Gson gson = new Gson();
					String strJson = gson.toJson(request);
					LogUtils.d("request=" + strJson);
					URL url = new URL(TaskController.SERVER_ADDRESS);
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(30 * 1000);
					connection.setReadTimeout(60 * 1000);
					connection.setUseCaches(false);
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					if (isRequestPartial)
						connection.addRequestProperty("Range", "bytes=" + done
								+ "-");
					OutputStream os = connection.getOutputStream();
					byte[] bytes = strJson.getBytes();
					os.write(bytes);
					os.flush();
					int code = connection.getResponseCode();
					LogUtils.e("remote http code: " + code);
					// HttpURLConnection returns -1 here when the upstream response declares no
					// length.
					todo = connection.getContentLength();
					is = connection.getInputStream();
					LogUtils.d("server done");
				} catch (Exception e) {
					LogUtils.w("Listen song from remote failed.", e);
					// Rethrown so the outer catch turns the failure into a 500 response.
					throw e;
				}
				if (!isRequestPartial) {
					LogUtils.d("request is not Partial");
					responseCode = Response.Status.OK;
					rangeBegin = 0;
					rangeEnd = todo - 1;
				}
				// An open range such as 'bytes=500-' parses with end -1. With 1500 upstream bytes
				// it becomes 1999, and the header reads 'bytes 500-1999/2000'.
				if (rangeEnd < 0) {
					rangeEnd = rangeBegin + todo - 1;
				}
				response = new Response(responseCode,
						"application/octet-stream", is, todo);
				response.addHeader("Accept-Ranges", "bytes");
				if (isRequestPartial)
					response.addHeader("Content-Range", "bytes " + rangeBegin
							+ "-" + rangeEnd + "/" + (rangeBegin + todo));
			} else {
				response = new Response("bad request.");
				response.setStatus(Response.Status.BAD_REQUEST);
			}
		} catch (Exception e) {
			// Catches failures from both branches, including a rejected local path, a bad range
			// and the rethrown remote error.
			LogUtils.w("failed loading local file data.", e);
			response = new Response("bad request.");
			response.setStatus(Response.Status.INTERNAL_ERROR);
		}
		return response;
	}

	private void logRequest(HTTPSession session, String uri, Method method,
			Map<String, String> headers, Map<String, String> parms,
			Map<String, String> files) {
		// Logs the method and URI, then every header, parameter and uploaded-file entry, each line
		// prefixed with this request's number.
		int i = id++;
		LogUtils.i(i + "<<<" + method + " " + uri);
		String key, value;
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			key = entry.getKey();
			value = entry.getValue();
			LogUtils.i(i + "<<<" + key + ": " + value);
		}
		for (Map.Entry<String, String> entry : parms.entrySet()) {
			key = entry.getKey();
			value = entry.getValue();
			LogUtils.i(i + "<<<" + key + ": " + value);
		}
		for (Map.Entry<String, String> entry : files.entrySet()) {
			key = entry.getKey();
			value = entry.getValue();
			LogUtils.i(i + "<<<" + key + ": " + value);
		}
	}

	/**
	 * 
	 * @param httpRangeString
	 *            HTTP Range string.
	 * @return A {@link Range} instance.
	 */
	private static Range parseHTTPRangeString(String httpRangeString) {
		// Serves remote ranges, where the total is unknown. Only the first of several ranges is
		// kept, and an empty end becomes -1; e.g. 'bytes=500-' gives 500 and -1, and
		// 'bytes=0-99,200-299' gives 0 and 99.
		String valueString = httpRangeString.substring(httpRangeString
				.indexOf("bytes=") + 6);
		if (valueString.contains(",")) {
			valueString = valueString.split(",")[0];
		}

		String rangeBeginString;
		// A suffix form has no start, so 0 is used and the digits after the dash become the end,
		// e.g. 'bytes=-100' gives 0..100.
		if (valueString.startsWith("-")) {
			rangeBeginString = "0";
		} else {
			rangeBeginString = valueString.substring(0, valueString
					.indexOf("-"));
		}
		String rangeEndString = valueString.substring(valueString
				.indexOf("-") + 1);
		Range range = new Range();
		// Non-numeric parts throw NumberFormatException, which the outer catch in serve turns into
		// a 500.
		range.rangeBegin = Long.valueOf(rangeBeginString);
		range.rangeEnd = TextUtils.isEmpty(rangeEndString) ? -1 : Long
				.valueOf(rangeEndString);
		return range;
	}

	/**
	 * 
	 * @param httpRangeString
	 *            HTTP Range string.
	 * @param totalLength
	 *            Total length of a file.
	 * @return A {@link Range} instance.
	 */
	private static Range parseHTTPRangeString(String httpRangeString,
			long totalLength) {
		// With the size known, the suffix 'bytes=-300' on a 1000-byte file gives 700..999. A
		// suffix longer than the file is clamped to start 0, and an open end becomes totalLength -
		// 1.
		String valueString = httpRangeString.substring(httpRangeString
				.indexOf("bytes=") + 6);
		if (valueString.contains(",")) {
			valueString = valueString.split(",")[0];
		}

		String rangeBeginString;
		if (valueString.startsWith("-")) {
			rangeBeginString = String.valueOf(Math.max(0, totalLength
					- Long.valueOf(valueString.substring(1))));
		} else {
			rangeBeginString = valueString.substring(0, valueString
					.indexOf("-"));
		}
		String rangeEndString;
		// startsWith covers the suffix form, whose end is also the last byte.
		if (valueString.endsWith("-") || valueString.startsWith("-")) {
			rangeEndString = String.valueOf(totalLength - 1);
		} else {
			rangeEndString = valueString.substring(valueString.indexOf("-") + 1);
		}
		Range range = new Range();
		range.rangeBegin = Long.valueOf(rangeBeginString);
		range.rangeEnd = Long.valueOf(rangeEndString);
		return range;
	}

	/**
	 * Check if a range is satisfiable.
	 * 
	 * @param rangeBegin
	 *            Begin.
	 * @param rangeEnd
	 *            End.
	 * @param totalLength
	 *            Total length of target resource.
	 * @return true if this range is satisfiable.
	 */
	private static boolean isRangeSatisfiable(long rangeBegin, long rangeEnd,
			long totalLength) {
		// Both bounds are inclusive and must lie inside the resource. With length 1000, 0..999
		// passes, while 1000..1000 and 500..400 fail.
		return rangeBegin >= 0 && rangeEnd >= 0 && rangeEnd >= rangeBegin
				&& totalLength > rangeBegin && totalLength > rangeEnd;
	}

	/**
	 * Inclusive byte bounds; rangeEnd is -1 when the one-argument parser sees an open end.
	 */
	static class Range {
		long rangeBegin, rangeEnd;
	}
}
