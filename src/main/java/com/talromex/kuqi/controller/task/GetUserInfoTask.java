/*
 * Requests a session's user info and broadcasts each lifecycle step on ACTION_GET_USER_INFO, with
 * EXTRA_EVENT naming the step. The constructor builds the request and marks the task ready.
 * onBegin marks it running, execute hands the task to a JSON executor, and onExecuted broadcasts a
 * succeed or failed event carrying the parsed reply. onError sends the error code, and onEnd marks
 * the task ended. cancel marks it canceled and stops the executor if execute has already run.
 */
package com.talromex.kuqi.controller.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.talromex.kuqi.controller.RespCode;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.request.RequestFactory;
import com.talromex.kuqi.controller.response.GetUserInfoResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class GetUserInfoTask extends Task {

	private static final long serialVersionUID = 1L;
	
	private Request request;
	/**
	 * Null until execute runs; cancel checks for that.
	 */
	private TaskExecutor executor;
	private int taskState;
	
	public GetUserInfoTask(String sessionId) throws Exception {
		// Any factory exception propagates, so no task is built when the request cannot be.
		this.request = RequestFactory.produceGetUserInfoRequest(sessionId);
		this.taskState = TASK_STATUS_READY;
	}
	
	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		
		Intent nIntent = new Intent(TaskController.ACTION_GET_USER_INFO);
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void execute(Context context) {
		// A fresh executor per call replaces the earlier reference, so cancel affects only the
		// latest.
		executor = new JsonTaskExecutor(this);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {
		
	}

	@Override
	public void onExecuted(Context context, String result) {
		Gson gson = new Gson();
		GetUserInfoResponse userInfoResponse = gson.fromJson(result, GetUserInfoResponse.class);
		Intent nIntent = new Intent(TaskController.ACTION_GET_USER_INFO);
		String respCode = userInfoResponse.getRespCode();
		
		// Only SUCCEED counts as success here; DATA_NOT_FOUND, any other code and a null code all
		// give a failed event.
		if (RespCode.SUCCEED.equals(respCode)) {
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		} else {
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		
		// Attached on both branches, so receivers can read the reply code even on failure.
		nIntent.putExtra(TaskController.EXTRA_RESPONSE, userInfoResponse);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void onError(Context context, int errorCode) {
		Intent nIntent = new Intent(TaskController.ACTION_GET_USER_INFO);
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		// The error code travels with the event so receivers can tell failure kinds apart.
		nIntent.putExtra(TaskController.EXTRA_ERROR_CODE, errorCode);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END;
		
		Intent nIntent = new Intent(TaskController.ACTION_GET_USER_INFO);
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}

	@Override
	public int getTaskState() {
		return taskState;
	}
	
	@Override
	public void cancel() {
		// State changes first, so it reads canceled even if no executor was created.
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
