/*
 * Downloads a file by posting a JSON request and appending the response body to the file, resuming
 * from the data already stored. execute() wraps the transfer in the task's begin, executed, error
 * and end callbacks. doPost() opens the file, may write an encryption header block, asks for the
 * missing range and streams the body to the file's end with progress updates. The connection,
 * streams and file live in fields so cancel() can close them.
 */
package com.talromex.kuqi.controller.task.executor;

import android.content.Context;

import com.google.gson.Gson;
import com.talromex.kuqi.config.EncryptConfig;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.task.Task;
import com.talromex.kuqi.utils.IOUtils;
import com.talromex.kuqi.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Task executor which downloads a file by the HTTP Post method.
 */
public class DownloadTaskExecutor implements TaskExecutor {

	private Task task;

	/**
	 * Kept in fields so cancel() can close them and end a transfer in progress.
	 */
	private InputStream is = null;
	private OutputStream os = null;

	private HttpURLConnection connection;

	private String filePath;

	private RandomAccessFile raf = null;

	private boolean shouldEncrypt = false;
	
	/**
	 * 
	 * @param task
	 * @param filePath
	 * @param shouldEncrypt
	 *            whether need encrypt the local file
	 */
	public DownloadTaskExecutor(Task task, String filePath, boolean shouldEncrypt) {
		this.task = task;
		this.filePath = filePath;
		this.shouldEncrypt = shouldEncrypt;
	}

	@Override
	public void execute(Context context) {
		// A task canceled before it starts gets only onEnd, with no onBegin, request or error.
		if (task.getTaskState() == Task.TASK_STATUS_CANCELED) {
			task.onEnd(context);
			return;
		}

		try {
			task.onBegin(context);
			postJsonAndReceiveFile(context, task.getRequest());
			task.onExecuted(context, "");
		} catch (Exception e) {
			handleExecuteException(context, e);
		} finally {
			task.onEnd(context);
		}
	}

	private void handleExecuteException(Context context, Exception e) {
		// A failure after cancellation, such as one from streams closed by cancel(), is only
		// logged, so a canceled task never gets onError.
		if (task.getTaskState() == Task.TASK_STATUS_CANCELED) {
			LogUtils.w("DownloadTaskExecutor canceled.");
			return;
		}

		LogUtils.w("DownloadTaskExecutor exception.", e);
		int errorCode = TaskController.getErrorCodeByException(e);
		task.onError(context, errorCode);
	}

	@Override
	public void cancel() {
		IOUtils.closeSilently(os);
		IOUtils.closeSilently(is);
		IOUtils.closeSilently(raf);
		IOUtils.disconnectSilently(connection);
	}

	/**
	 * True when the file at path starts with the marker from EncryptConfig. A file shorter than
	 * the header block, or any exception, gives false.
	 */
	public static boolean isEncryptFile(String path) {
		boolean b = false;

		RandomAccessFile raf = null;
		try {
			// Mode "rws" creates a missing file as empty, and an empty file then fails the length
			// check.
			raf = new RandomAccessFile(path, "rws");
			int BUFFER_SIZE = EncryptConfig.getMxrpSize();
			String mxrp = EncryptConfig.getMxrp();
			if (raf.length() >= BUFFER_SIZE) {
				byte[] b_head = new byte[BUFFER_SIZE];
				// Only the marker's length is compared, as text in the platform's default charset,
				// which is the same charset doPost() uses to write it.
				raf.read(b_head, 0, mxrp.length());
				String http = new String(b_head, 0, mxrp.length());

				if (mxrp.equals(http)) {
					b = true;
				}
			}
		} catch (Exception e) {
			LogUtils.w("", e);
		} finally {
			IOUtils.closeSilently(raf);
		}
		LogUtils.e(path + ", isEncryptFile: " + b);
		
		return b;
	}
	private void doPost(Context context, String json) throws IOException {
		LogUtils.i(">>>" + TaskController.SERVER_ADDRESS);
		LogUtils.i(">>>" + json);

		try {
			raf = new RandomAccessFile(filePath, "rws");
			long offset = raf.length();
			int BUFFER_SIZE = EncryptConfig.getMxrpSize();
			if (shouldEncrypt) {
				if (EncryptConfig.isEnable()) {
					if (offset == 0) {
						// A new file starts with a header block holding the encryption marker.
						String mxrp = EncryptConfig.getMxrp();
						LogUtils.e("create File: " + filePath);
						// The block is BUFFER_SIZE bytes long, with the marker at its start and
						// zeros after it, so offset becomes the header size.
						byte[] b = new byte[BUFFER_SIZE];
						byte[] b_head = mxrp.getBytes();
						System.arraycopy(b_head, 0, b, 0, b_head.length);
						raf.write(b, 0, b.length);
						offset = raf.length();
					}
				}
			}
			// Read from the file itself, so a file given a header on an earlier run is recognized
			// even when shouldEncrypt is false.
			boolean isEncryptFile = isEncryptFile(filePath);
			LogUtils.e("download File: seek " + offset + ", isEncryptFile " + isEncryptFile);
			raf.seek(offset);
			// Range requests and progress count payload bytes only. Example with a header of H
			// bytes: a file of H + 5000 bytes gives offset 5000 and Range: bytes=5000-.
			if (EncryptConfig.isEnable() && isEncryptFile) {
				offset -= BUFFER_SIZE;
			}

			URL url = new URL(TaskController.SERVER_ADDRESS);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.setRequestMethod("POST");
			// A new plain file, or an encrypted one holding only its header block, ends at offset
			// 0 and requests the whole body.
			if (offset > 0) {
				connection.addRequestProperty("Range", "bytes=" + offset + "-");
			}

			os = connection.getOutputStream();
			byte[] bytes = json.getBytes();
			os.write(bytes);
			os.flush();

			int httpCode = connection.getResponseCode();
			LogUtils.i("<<< HTTP Code: " + httpCode);

			// 206 means continue successfully since RANGE header.
			// 416 means out of range.
			if (httpCode / 100 != 2 && httpCode != 416) {
				throw new IOException("Download failed. Server response HTTP code: " + httpCode);
			}

			logHttpResponseHeaderFields(connection.getHeaderFields());

			// This is -1 when the length is unknown, as with a chunked body, which is still read
			// to its end.
			long content_len = connection.getContentLength();
			LogUtils.i("<<< HTTP Content-Length: " + content_len);
			if (content_len != 0) {
				// Example: resuming at 5000 with a Content-Length of 3000 gives a total of 8000,
				// which each chunk's progress climbs toward.
				long totalLen = offset + content_len;
				task.onProgress(context, offset, totalLen);

				is = connection.getInputStream();

				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					// On cancellation the transfer stops as failed, so execute() reports no
					// success, and leaves a partial file. A later run resumes from its length.
					if (task.getTaskState() == Task.TASK_STATUS_CANCELED) {
						throw new InterruptedIOException("Download cancelled.");
					}
					raf.write(buffer, 0, len);
					offset += len;
					task.onProgress(context, offset, totalLen);
				}
			}
		} finally {
			IOUtils.closeSilently(os);
			IOUtils.closeSilently(is);
			IOUtils.closeSilently(raf);
		}
	}

	/**
	 * Serializes the request with Gson and downloads into filePath. It throws IOException
	 * directly, without the callbacks that execute() adds.
	 */
	public void postJsonAndReceiveFile(Context context, Request req) throws IOException {
		String json = toJson(req);
		doPost(context, json);
	}

	public static String toJson(Request req) {
		Gson gson = new Gson();
		return gson.toJson(req);
	}

	/**
	 * Logs each response header with its values joined by commas; a null map logs nothing.
	 */
	private static void logHttpResponseHeaderFields(Map<String, List<String>> fields) {
		if (fields != null) {
			for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
				logHttpResponseHeaderField(entry);
			}
		}
	}

	private static void logHttpResponseHeaderField(Map.Entry<String, List<String>> entry) {
		List<String> values = entry.getValue();
		if (values != null) {
			StringBuffer sbValue = new StringBuffer();
			int len = values.size();
			for (int i = 0; i < len; ++i) {
				if (i > 0) {
					sbValue.append(", ");
				}
				sbValue.append(values.get(i));
			}

			String key = entry.getKey();
			String value = sbValue.toString();
			LogUtils.i("<<<" + key + "=" + value);
		}
	}
}
