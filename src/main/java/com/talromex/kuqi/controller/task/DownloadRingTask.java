/*
 * Requests a ring for a session by ring id as JSON and reports each stage as a local broadcast on
 * the download-ring action, with literal event numbers. The begin, error and end broadcasts carry
 * the request's serial id, which separates one download's broadcasts from another's. The result
 * broadcast carries the parsed DownloadRingResponse instead. taskState goes from 0 to 1, then to 2
 * on cancel or 3 in onEnd.
 */
package com.talromex.kuqi.controller.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.request.RequestFactory;
import com.talromex.kuqi.controller.response.DownloadRingResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class DownloadRingTask extends Task {

	private static final long serialVersionUID = 1L;

	private int taskState;
	private Request request;
	private TaskExecutor executor;

	public DownloadRingTask(String sessionId, String ringId) throws Exception {
		request = RequestFactory.produceDownloadRingRequest(sessionId, ringId);
		taskState = 0; // waiting
	}

	@Override
	public void onBegin(Context context) {
		taskState = 1; // running
		Intent intent = new Intent("com.talromex.mway.xjmusic.ACTION_DOWNLOAD_RING");
		intent.putExtra("EXTRA_EVENT", 0);
		// getSerialId reads from the request built in the constructor.
		intent.putExtra("EXTRA_SERIAL_ID", this.getSerialId());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void execute(Context context) {
		executor = new JsonTaskExecutor(this);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {
	}

	@Override
	public void onExecuted(Context context, String responseContent) {
		Gson gson = new Gson();
		DownloadRingResponse response = gson.fromJson(responseContent,
				DownloadRingResponse.class);

		Intent intent = new Intent("com.talromex.mway.xjmusic.ACTION_DOWNLOAD_RING");
		// An exact "000" picks one event value, and any other or missing code picks the other.
		// Unlike begin, error and end, this broadcast has no serial id.
		if ("000".equals(response.getRespCode())) {
			intent.putExtra("EXTRA_EVENT", 2);
		} else {
			intent.putExtra("EXTRA_EVENT", 3);
		}
		intent.putExtra("EXTRA_RESPONSE", response);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, int statusCode) {
		Intent intent = new Intent("com.talromex.mway.xjmusic.ACTION_DOWNLOAD_RING");
		intent.putExtra("EXTRA_EVENT", 4);
		intent.putExtra("EXTRA_SERIAL_ID", this.getSerialId());
		// statusCode is passed through unchanged under EXTRA_ERROR_CODE, next to the serial id.
		intent.putExtra("EXTRA_ERROR_CODE", statusCode);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		// This also replaces a canceled state with ended.
		taskState = 3; // ended
		Intent intent = new Intent("com.talromex.mway.xjmusic.ACTION_DOWNLOAD_RING");
		intent.putExtra("EXTRA_EVENT", 5);
		intent.putExtra("EXTRA_SERIAL_ID", this.getSerialId());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public int getTaskState() {
		return taskState;
	}

	@Override
	public void cancel() {
		// executor stays null until execute runs, and until then cancel only records the state.
		taskState = 2; // cancelled
		if (executor != null)
			executor.cancel();
	}

	@Override
	public String getSerialId() {
		return this.request.getSerialId();
	}

	@Override
	public Request getRequest() {
		return this.request;
	}

}
