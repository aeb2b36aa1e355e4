/*
 * Requests wish types for a session, language and wish type id, and broadcasts each lifecycle step
 * on ACTION_GET_WISH_TYPE, with EXTRA_EVENT naming the step. The constructor builds the request
 * and marks the task ready. onBegin marks it running, and execute hands the task to a JSON
 * executor. onExecuted turns the reply into a succeed or failed event, and onEnd marks the task
 * ended. cancel can mark the task canceled at any time and stops the executor once one exists.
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
import com.talromex.kuqi.controller.response.GetWishTypeResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

import java.util.ArrayList;

public class GetWishTypeTask extends Task {

	private static final long serialVersionUID = 1L;
	
	private Request request;
	/**
	 * Null until execute runs, hence the null check in cancel.
	 */
	private TaskExecutor executor;
	private int taskState;
	
	public GetWishTypeTask(String sessionId, int language, String wishTypeId)
			throws Exception {
		// All three arguments go to the factory; its exceptions propagate out of the constructor.
		this.request = RequestFactory.produceGetWishTypeRequest(sessionId, language, wishTypeId);
		this.taskState = TASK_STATUS_READY;
	}
	
	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		
		Intent nIntent = new Intent(TaskController.ACTION_GET_WISH_TYPE);
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void execute(Context context) {
		executor = new JsonTaskExecutor(this);
		// Each call overwrites the executor reference, so only the newest one can be canceled.
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {
		
	}

	@Override
	public void onExecuted(Context context, String result) {
		Gson gson = new Gson();
		GetWishTypeResponse getWishTypeResponse = gson.fromJson(result,
				GetWishTypeResponse.class);
		Intent nIntent = new Intent(TaskController.ACTION_GET_WISH_TYPE);
		String respCode = getWishTypeResponse.getRespCode();
		
		// SUCCEED and DATA_NOT_FOUND both produce a succeed event, but only DATA_NOT_FOUND swaps a
		// null wish type list for an empty one; other codes, null included, give a failed event.
		if (RespCode.SUCCEED.equals(respCode)) {
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		} else if (RespCode.DATA_NOT_FOUND.equals(respCode)) {
			// "007" counts as success; make sure the list is never null
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
			
			if (getWishTypeResponse.getWishTypeList() == null)
				getWishTypeResponse.setWishTypeList(new ArrayList<>());
		} else {
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		
		// The parsed response, with its wish type list, goes with the event.
		nIntent.putExtra(TaskController.EXTRA_RESPONSE, getWishTypeResponse);
		// The same intent is sent on every branch, so failed events carry the response as well.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}

	@Override
	public void onError(Context context, int errorCode) {
		Intent nIntent = new Intent(TaskController.ACTION_GET_WISH_TYPE);
		// errorCode is not put on the intent, so receivers only learn that an error happened.
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END;
		
		Intent nIntent = new Intent(TaskController.ACTION_GET_WISH_TYPE);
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
		// State changes before the executor check, so a task canceled before execute still reports
		// it.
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
