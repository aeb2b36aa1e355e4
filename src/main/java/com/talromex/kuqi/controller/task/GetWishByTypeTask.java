/*
 * Requests the wishes of one wish type for a session and language, and broadcasts each lifecycle
 * step on ACTION_GET_WISH_BY_TYPE with EXTRA_EVENT naming it. The constructor builds the request
 * from all three arguments and marks the task ready. onBegin marks it running, and execute hands
 * the task to a JSON executor. onExecuted sends a succeed event with the parsed response, or a
 * failed event without it, and onEnd marks the task ended. cancel marks it canceled and stops the
 * executor if one was created.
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
import com.talromex.kuqi.controller.response.GetWishByTypeResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class GetWishByTypeTask extends Task {

	private static final long serialVersionUID = 1L;
	
	private Request request;
	/**
	 * Null until execute creates it; cancel guards against that.
	 */
	private TaskExecutor executor;
	private int taskState;
	
	public GetWishByTypeTask(String sessionId, int language, String wishTypeId)
			throws Exception {
		// wishTypeId goes straight into the request; any factory exception aborts construction.
		this.request = RequestFactory.produceGetWishByTypeRequest(sessionId, language, wishTypeId);
		this.taskState = TASK_STATUS_READY;
	}
	
	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		
		Intent nIntent = new Intent(TaskController.ACTION_GET_WISH_BY_TYPE);
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void execute(Context context) {
		executor = new JsonTaskExecutor(this);
		// Replaces any earlier executor reference, so cancel only stops the latest one.
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {
		
	}

	@Override
	public void onExecuted(Context context, String result) {
		Gson gson = new Gson();
		GetWishByTypeResponse getWishByTypeResponse = gson.fromJson(result,
				GetWishByTypeResponse.class);
		
		// SUCCEED and DATA_NOT_FOUND are treated alike; no empty-list substitute is made for
		// DATA_NOT_FOUND, so the wish data reaches receivers exactly as parsed.
		String respCode = getWishByTypeResponse.getRespCode();
		// The success event carries the parsed response with the wishes.
		if (RespCode.SUCCEED.equals(respCode) || RespCode.DATA_NOT_FOUND.equals(respCode)) {
			Intent nIntent = new Intent(TaskController.ACTION_GET_WISH_BY_TYPE);
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
			nIntent.putExtra(TaskController.EXTRA_RESPONSE, getWishByTypeResponse);
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
			lbm.sendBroadcast(nIntent);
		} else {
			// Any other code, null included, ends here, and this intent carries no EXTRA_RESPONSE,
			// so receivers get only the event.
			Intent nIntent = new Intent(TaskController.ACTION_GET_WISH_BY_TYPE);
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
			lbm.sendBroadcast(nIntent);
		}
	}

	@Override
	public void onError(Context context, int errorCode) {
		Intent nIntent = new Intent(TaskController.ACTION_GET_WISH_BY_TYPE);
		// Only the event is sent; errorCode is not added to the intent.
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END;
		
		Intent nIntent = new Intent(TaskController.ACTION_GET_WISH_BY_TYPE);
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
		// Set first, so the state reads canceled even before execute has run.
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
