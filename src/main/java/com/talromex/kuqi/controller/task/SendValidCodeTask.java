/*
 * Asks the server to send a validation code to a receiver of a given target type and reports
 * progress through local broadcasts on TaskController.ACTION_SEND_VALIDCODE. The request is made
 * once in the constructor; execute passes the task to a JsonTaskExecutor. onBegin, onExecuted,
 * onError and onEnd each put an EXTRA_EVENT value so listeners can follow the task from start to
 * finish. onExecuted parses the reply into a SendValidCodeResponse and attaches it, while onError
 * attaches the integer error code instead.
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
import com.talromex.kuqi.controller.response.SendValidCodeResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class SendValidCodeTask extends Task{

	private static final long serialVersionUID = 1L;
	private Request request;
	private TaskExecutor executor;
	/**
	 * READY after construction, RUNNING in onBegin, END in onEnd and CANCELED in cancel;
	 * getTaskState only reports it.
	 */
	private int taskState;

	public SendValidCodeTask(int targetType, String receiver) throws Exception {
		request = RequestFactory.produceSendValidCodeRequest(targetType, receiver);
		taskState = TASK_STATUS_READY;
	}

	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		Intent intent = new Intent(TaskController.ACTION_SEND_VALIDCODE);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void execute(Context context) {
		executor = new JsonTaskExecutor(this);
		// A fresh executor replaces any earlier one on every call, so cancel affects only the most
		// recent.
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {

	}

	@Override
	public void onExecuted(Context context, String response) {
		Gson gson = new Gson();
		SendValidCodeResponse sendValidCodeResponse = gson.fromJson(response, SendValidCodeResponse.class);
		Intent intent = new Intent(TaskController.ACTION_SEND_VALIDCODE);
		// Only a code equal to RespCode.SUCCEED counts as success; any other code yields
		// EVENT_TASK_FAILED, but the parsed response is attached in both cases so listeners can
		// read its details.
		if(RespCode.SUCCEED.equals(sendValidCodeResponse.getRespCode())){
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		}else{
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		intent.putExtra(TaskController.EXTRA_RESPONSE, sendValidCodeResponse);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, int errorCode) {
		Intent intent = new Intent(TaskController.ACTION_SEND_VALIDCODE);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		// The numeric error code goes with the event, letting listeners tell error kinds apart.
		intent.putExtra(TaskController.EXTRA_ERROR_CODE, errorCode);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END;
		Intent intent = new Intent(TaskController.ACTION_SEND_VALIDCODE);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);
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
		// Marks the task even before execute has created an executor; the executor is only told
		// when it exists.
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
		// Delegates to the request, so the id is fixed when the task is constructed.
		return request.getSerialId();
	}

}
