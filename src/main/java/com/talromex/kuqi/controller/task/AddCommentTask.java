/*
 * Sends a comment for a session to the server as a JSON request and reports each stage as a local
 * broadcast on the add-comment action. The constructor builds the request through RequestFactory,
 * and execute hands this task to a JsonTaskExecutor. onExecuted turns the response text into an
 * AddCommentResponse, and onError reports a failure. taskState is ready after construction,
 * running in onBegin, canceled by cancel, and ended in onEnd.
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
import com.talromex.kuqi.controller.response.AddCommentResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class AddCommentTask extends Task {

	private static final long serialVersionUID = 1L;

	private int taskState;
	private Request request;
	private TaskExecutor executor;

	/**
	 * Any exception from building the request leaves the constructor, so no task object is
	 * produced without that step succeeding.
	 */
	public AddCommentTask(String sessionId, String commentContent)
			throws Exception {
		request = RequestFactory
				.produceAddCommentRequest(sessionId, commentContent);
		taskState = TASK_STATUS_READY; // waiting
	}

	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING; // running
		Intent intent = new Intent(TaskController.ACTION_ADD_COMMENT);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void execute(Context context) {
		// The executor is created only here, so a cancel before execute changes the state but has
		// nothing to stop.
		executor = new JsonTaskExecutor(this);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {
	}

	@Override
	public void onExecuted(Context context, String responseContent) {
		Gson gson = new Gson();
		AddCommentResponse response = gson.fromJson(responseContent,
				AddCommentResponse.class);

		Intent intent = new Intent(TaskController.ACTION_ADD_COMMENT);
		// Calling equals on the RespCode side means a missing respCode counts as failure rather
		// than throwing, because equals(null) returns false.
		if (RespCode.SUCCEED.equals(response.getRespCode())) {
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		} else {
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		// The whole parsed response is attached on both success and failure, so the receiver
		// always gets the server's code.
		intent.putExtra(TaskController.EXTRA_RESPONSE, response);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, int errorCode) {
		// Unlike onExecuted, this broadcast carries no response, and errorCode is not attached.
		Intent intent = new Intent(TaskController.ACTION_ADD_COMMENT);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		// This overwrites any earlier state, including canceled, with ended.
		taskState = TASK_STATUS_END; // ended
		Intent intent = new Intent(TaskController.ACTION_ADD_COMMENT);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public int getTaskState() {
		return taskState;
	}

	@Override
	public void cancel() {
		// The state changes before the executor is told to stop, so getTaskState reports canceled
		// even while executor is still null.
		taskState = TASK_STATUS_CANCELED; // cancelled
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
