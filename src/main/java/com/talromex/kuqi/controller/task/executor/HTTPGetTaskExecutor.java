/*
 * Fetches a URL with an HTTP GET and passes the response body to the task as text. execute() wraps
 * doGet() in the task's begin, progress, executed, error and end callbacks. cancel() closes the
 * held stream and connection to end a fetch in progress.
 */
package com.talromex.kuqi.controller.task.executor;

import android.content.Context;

import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.task.HTTPGetTask;
import com.talromex.kuqi.controller.task.Task;
import com.talromex.kuqi.utils.IOUtils;
import com.talromex.kuqi.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPGetTaskExecutor implements TaskExecutor {

	HTTPGetTask task;
	
	private InputStream is = null;
	private OutputStream os = null;
	
	private HttpURLConnection connection;
	
	public HTTPGetTaskExecutor(HTTPGetTask task) {
		this.task = task;			
	}

	@Override
	public void execute(Context context) {
		if (task.getTaskState() == Task.TASK_STATUS_CANCELED) {
			task.onEnd(context);
			return;
		}
		
		try {
			task.onBegin(context);
			// Progress is reported only as 0 and then 100 of 100, since the whole body comes from
			// one call.
			task.onProgress(context, 0, 100);
			String result = doGet(task.getUrl());
			task.onProgress(context, 100, 100);
			task.onExecuted(context, result);
		}
		catch (Exception e) {
			handleExecuteException(context, e);
		}
		finally {
			task.onEnd(context);
		}
		
	}
	
	/**
	 * A failure after cancellation is only logged. Any other exception is mapped by TaskController
	 * to an error code for onError.
	 */
	private void handleExecuteException(Context context, Exception e) {
		if (task.getTaskState() == Task.TASK_STATUS_CANCELED) {
			LogUtils.i("JsonTaskExecutor canceled.");
			return;
		}
		
		LogUtils.w("JsonTaskExecutor exception.", e);
		int errorCode = TaskController.getErrorCodeByException(e);
		task.onError(context, errorCode);
	}

	@Override
	public void cancel() {
		IOUtils.closeSilently(os);
		IOUtils.closeSilently(is);
		IOUtils.disconnectSilently(connection);
	}
	
	private String doGet(String serverAddress) throws IOException {
		LogUtils.i(">>>" + serverAddress);

		try {
			URL url = new URL(serverAddress);
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			
			connection.setUseCaches(false);
			connection.setDoInput(true);
			// With output on, the platform's connection would send a POST.
			connection.setDoOutput(false);
			
			connection.setRequestMethod("GET");
			
			is = connection.getInputStream();
			// For an error status such as 404, getInputStream throws, so the failure reaches
			// onError through execute(). The body is decoded with the platform's default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			char[] buf = new char[1024];
			int num;
			StringBuffer rst = new StringBuffer();
			// Reads until the end of the stream, keeping the whole body in memory.
			while ((num = br.read(buf)) > 0) {
				rst.append(buf, 0, num);
			}
			
			String json = rst.toString();
			LogUtils.i("<<<" + json);
			
			return json;
		}
		finally {
			IOUtils.closeSilently(os);
			IOUtils.closeSilently(is);
		}
	}
}
