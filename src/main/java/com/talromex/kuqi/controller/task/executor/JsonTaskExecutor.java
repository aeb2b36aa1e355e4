/*
 * Posts a request serialized as JSON to the server address and passes the response text to the
 * task. execute() reports progress 0 and 100 around the call. Before onExecuted, it checks the
 * response for an illegal-session code; on that code it clears the session and username in
 * TaskController and broadcasts a relogin action inside the app. Static counters add up request
 * and response sizes across every instance for logging.
 */
package com.talromex.kuqi.controller.task.executor;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.talromex.kuqi.controller.RespCode;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.response.BaseResponse;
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

public class JsonTaskExecutor implements TaskExecutor {

	Task task;
	
	private InputStream is = null;
	private OutputStream os = null;
	
	private HttpURLConnection connection;
	
	/**
	 * Shared by all instances in the process. upstream counts request bytes; downstream counts
	 * response characters, which can differ from bytes for multi-byte text.
	 */
	static long upstream = 0;
	static long downstream = 0;
	
	public JsonTaskExecutor(Task task) {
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
			task.onProgress(context, 0, 100);
			String result = postJsonAndReceiveJson(task.getRequest());
			// Runs before onExecuted, so the session is already cleared when the task sees the
			// result.
			notifyIfSessionIllegal(context, result);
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
	
	private static void notifyIfSessionIllegal(Context context, String json) {
		try {
			Gson gson = new Gson();
			// Any parse failure, including a body that is not JSON, is only logged, so the raw
			// result still reaches onExecuted.
			BaseResponse response = gson.fromJson(json, BaseResponse.class);
			String rspCode = response.getRespCode();
			if(RespCode.ILLEGAL_SESSION.equals(rspCode)) {
				// Session id and username are cleared before the broadcast, so receivers already
				// see the logged-out state.
				TaskController.getInstance().setSessionId(null);
				TaskController.getInstance().setUsername(null);
				notifyReloginNeeded(context);
			}
		}
		catch (Exception e) {
			LogUtils.w("Failed to parse base json.", e);
		}
	}
	
	private static void notifyReloginNeeded(Context context) {
		// LocalBroadcastManager delivers the intent only to receivers registered in this app's
		// process.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(TaskController.ACTION_RELOGIN_NEEDED);
		manager.sendBroadcast(intent);
	}
	
	private void handleExecuteException(Context context, Exception e) {
		// A failure after cancellation is only logged, so a canceled task never gets onError.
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
	
	private String doPost(String json) throws IOException {
		LogUtils.i(">>>" + TaskController.SERVER_ADDRESS);
		LogUtils.i(">>>" + json);

		try {
			URL url = new URL(TaskController.SERVER_ADDRESS);
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			connection.setRequestMethod("POST");
			
			os = connection.getOutputStream();
			byte[] bytes = json.getBytes();
			upstream += bytes.length;
			os.write(bytes);
			os.flush();
			
			// The status code is only logged. For an error status, getInputStream throws, and
			// execute() turns that into onError.
			int httpCode = connection.getResponseCode();
			LogUtils.i("<<< HTTP Code: " + httpCode);
			is = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			char[] buf = new char[1024];
			int num;
			StringBuffer rst = new StringBuffer();
			while ((num = br.read(buf)) > 0) {
				rst.append(buf, 0, num);
			}
			
			json = rst.toString();
			downstream += json.length();
			LogUtils.i("<<<" + json);
			// Integer division: totals below 1024 log as 0 KB.
			LogUtils.w("up: " + upstream/1024 + " KB");
			LogUtils.w("down: " + downstream/1024 + " KB");
			
			return json;
		}
		finally {
			IOUtils.closeSilently(os);
			IOUtils.closeSilently(is);
		}
	}
	
	public String postJsonAndReceiveJson(Request req) throws IOException {
		String json = toJson(req);
		return doPost(json);
	}
	
	public static String toJson(Request req) {
		Gson gson = new Gson();
		return gson.toJson(req);
	}
}
