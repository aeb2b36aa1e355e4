/*
 * Sets the password for a phone number and reports progress through local broadcasts on
 * TaskController.ACTION_SET_USER_PASSWD. The request is built from the phone and password in the
 * constructor, and execute hands the task to a JsonTaskExecutor. onBegin and onEnd mark the task
 * running and ended and send begin and end events. onExecuted reads the reply as a plain
 * BaseResponse and broadcasts success or failure with it, while onError sends only the error
 * event; cancel sets the state and stops the executor if one exists.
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
import com.talromex.kuqi.controller.response.BaseResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class SetUserPasswdTask extends Task{

	private static final long serialVersionUID = 1L;
	/**
	 * Built from the phone and password once, in the constructor; a factory exception stops
	 * construction.
	 */
	private Request request;
	private TaskExecutor executor;
	private int taskState;

	public SetUserPasswdTask(String phone, String passwd) throws Exception {
		request = RequestFactory.produceSetUserPasswdRequest(phone, passwd);
		taskState = TASK_STATUS_READY;
	}

	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		Intent intent = new Intent(TaskController.ACTION_SET_USER_PASSWD);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void execute(Context context) {
		// Every call replaces the stored executor with a new one, so only the latest can be
		// cancelled.
		executor = new JsonTaskExecutor(this);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {

	}

	@Override
	public void onExecuted(Context context, String response) {
		Gson gson = new Gson();
		// Only the response code is checked here, so the base response type is enough and is
		// passed on whole to listeners.
		BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
		Intent intent = new Intent(TaskController.ACTION_SET_USER_PASSWD);
		// A code equal to RespCode.SUCCEED gives EVENT_TASK_SUCCEED; any other code gives
		// EVENT_TASK_FAILED.
		if(RespCode.SUCCEED.equals(baseResponse.getRespCode())){
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		}else{
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		intent.putExtra(TaskController.EXTRA_RESPONSE, baseResponse);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, int errorCode) {
		Intent intent = new Intent(TaskController.ACTION_SET_USER_PASSWD);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		// The state is set before the broadcast, so a receiver querying the task on this event
		// already sees TASK_STATUS_END.
		taskState = TASK_STATUS_END;
		Intent intent = new Intent(TaskController.ACTION_SET_USER_PASSWD);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public int getTaskState() {
		return taskState;
	}

	@Override
	public void cancel() {
		// Works before execute too: only the state changes, since executor is still null.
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
