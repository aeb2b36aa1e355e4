/*
 * Sends a validation code for a receiver of a given target type to be checked and reports the
 * outcome through local broadcasts on TaskController.ACTION_VALID_VALIDCODE. The constructor
 * builds the request from the target type, receiver and code, and execute passes the task to a
 * JsonTaskExecutor. onBegin and onEnd move the state to running and ended and broadcast matching
 * events. onExecuted parses the reply into a ValidValidCodeResponse and broadcasts success or
 * failure with it, while onError broadcasts the error event together with its code.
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
import com.talromex.kuqi.controller.response.ValidValidCodeResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class ValidValidCodeTask extends Task{

	private static final long serialVersionUID = 1L;
	private Request request;
	private TaskExecutor executor;
	private int taskState;

	/**
	 * All three values go straight to the factory; a factory exception leaves the constructor and
	 * no task is built.
	 */
	public ValidValidCodeTask(int targetType, String receiver,String code) throws Exception {
		request = RequestFactory.produceValidValidCodeRequest(targetType, receiver,code);
		taskState = TASK_STATUS_READY;
	}

	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		Intent intent = new Intent(TaskController.ACTION_VALID_VALIDCODE);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void execute(Context context) {
		// Each call replaces any earlier executor, so cancel reaches only the most recent.
		executor = new JsonTaskExecutor(this);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {

	}

	@Override
	public void onExecuted(Context context, String response) {
		Gson gson = new Gson();
		ValidValidCodeResponse validValidCodeResponse = gson.fromJson(response, ValidValidCodeResponse.class);
		Intent intent = new Intent(TaskController.ACTION_VALID_VALIDCODE);
		// Only a code equal to RespCode.SUCCEED gives EVENT_TASK_SUCCEED; every other code gives
		// EVENT_TASK_FAILED, and the parsed response goes with either event.
		if(RespCode.SUCCEED.equals(validValidCodeResponse.getRespCode())){
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		}else{
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		intent.putExtra(TaskController.EXTRA_RESPONSE, validValidCodeResponse);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, int errCode) {
		Intent intent = new Intent(TaskController.ACTION_VALID_VALIDCODE);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		// The error code is attached so listeners can tell one error kind from another.
		intent.putExtra(TaskController.EXTRA_ERROR_CODE, errCode);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		// The state becomes TASK_STATUS_END before the broadcast, so a receiver asking for the
		// state at this event already sees it.
		taskState = TASK_STATUS_END;
		Intent intent = new Intent(TaskController.ACTION_VALID_VALIDCODE);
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
		// Before execute the executor is null, so cancelling then only changes the state.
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
		// Delegates to the request, so the id is fixed at construction.
		return request.getSerialId();
	}

}
