/*
 * Sends a song to another phone number and reports each stage as a local broadcast under one fixed
 * action string. The constructor builds the request from the session, receiver phone, song, wish
 * and timing values, and execute passes the task to a JSON executor. The begin, executed, error
 * and end callbacks each broadcast an integer EXTRA_EVENT value; onExecuted also attaches the
 * parsed reply and onError the error code. taskState records where the task stands, and cancel
 * forwards to the executor once one exists.
 */
package com.talromex.kuqi.controller.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.request.RequestFactory;
import com.talromex.kuqi.controller.response.SendSongResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class SendSongTask extends Task {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned once in the constructor and read by getRequest and getSerialId; if the factory
	 * throws, the exception leaves the constructor and no task is created.
	 */
	private Request request;
	/**
	 * Null until execute runs, which is why cancel checks it before forwarding.
	 */
	private TaskExecutor executor;
	private int taskState;

	public SendSongTask(String sessionId, String receivePhone, String songId,String wishId,String sendTiming)
			throws Exception {
		request = RequestFactory.produceSendSongRequest(sessionId,receivePhone,songId,wishId,sendTiming);
		taskState = TASK_STATUS_READY;
	}

	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		Intent intent = new Intent("com.talromex.mway.xjmusic.ACTION_SEND_SONG");
		intent.putExtra("EXTRA_EVENT", 0);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void execute(Context context) {
		// Each call makes a new executor and overwrites the stored one, so cancel reaches only the
		// latest.
		executor = new JsonTaskExecutor(this);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long totalLength, long currOffset) {

	}

	@Override
	public void onExecuted(Context context, String response) {
		Gson gson = new Gson();
		SendSongResponse sendSongResponse = gson.fromJson(response,
				SendSongResponse.class);
		Intent intent = new Intent("com.talromex.mway.xjmusic.ACTION_SEND_SONG");
		// The literal is the receiver of equals, so a reply whose code is null takes the else
		// branch: a code of "000" gives event 2, anything else gives event 3.
		if("000".equals(sendSongResponse.getRespCode())){
			intent.putExtra("EXTRA_EVENT", 2);
		}else{
			intent.putExtra("EXTRA_EVENT", 3);
		}
		intent.putExtra("EXTRA_RESPONSE", sendSongResponse);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, int errorCode) {
		Intent intent = new Intent("com.talromex.mway.xjmusic.ACTION_SEND_SONG");
		intent.putExtra("EXTRA_EVENT", 4);
		intent.putExtra("EXTRA_ERROR_CODE", errorCode);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END;
		Intent intent = new Intent("com.talromex.mway.xjmusic.ACTION_SEND_SONG");
		intent.putExtra("EXTRA_EVENT", 5);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public int getTaskState() {
		return taskState;
	}

	@Override
	public void cancel() {
		// The state changes even when no executor exists yet, so cancelling before execute only
		// marks the task.
		taskState = TASK_STATUS_CANCELED;
		if (executor != null) {
			executor.cancel();
		}
	}

	@Override
	public Request getRequest() {
		return request;
	}

	@Override
	public String getSerialId() {
		return request.getSerialId();
	}

}
