/*
 * Sets a ring for the session and announces each stage through local broadcasts on
 * TaskController.ACTION_SET_RING. The constructor asks the factory for the request; execute hands
 * the task to a JsonTaskExecutor. onBegin and onEnd also carry the request's serial id, while
 * onExecuted attaches the parsed SetRingResponse with a succeed or fail event and onError sends
 * only the error event. The taskState field tracks the task through ready, running, end and
 * canceled, and cancel reaches the executor only after execute has run.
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
import com.talromex.kuqi.controller.response.SetRingResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class SetRingTask extends Task{

	private static final long serialVersionUID = 1L;
	private Request request;
	private TaskExecutor executor;
	private int taskState;

	/**
	 * setRingType is passed straight to the factory; this class does not read or check it.
	 */
	public SetRingTask(String sessionId, String ringId, int setRingType) throws Exception {
		request = RequestFactory.produceSetRingRequest(sessionId, ringId, setRingType);
		taskState = TASK_STATUS_READY;
	}

	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		Intent intent = new Intent(TaskController.ACTION_SET_RING);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		// Begin and end broadcasts carry the serial id so a receiver can pair them with this task;
		// the succeed, fail and error broadcasts put no serial id.
		intent.putExtra(TaskController.EXTRA_SERIAL_ID, this.getSerialId());
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void execute(Context context) {
		// The executor is created here, not in the constructor, so until execute runs cancel has
		// nothing to forward to.
		executor = new JsonTaskExecutor(this);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {

	}

	@Override
	public void onExecuted(Context context, String response) {
		Gson gson = new Gson();
		SetRingResponse setRingResponse = gson.fromJson(response, SetRingResponse.class);
		Intent intent = new Intent(TaskController.ACTION_SET_RING);
		// Success only when the reply code equals RespCode.SUCCEED; every other code becomes
		// EVENT_TASK_FAILED, with the same parsed response attached either way.
		if(RespCode.SUCCEED.equals(setRingResponse.getRespCode())){
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		}else{
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		intent.putExtra(TaskController.EXTRA_RESPONSE, setRingResponse);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, int errorCode) {
		Intent intent = new Intent(TaskController.ACTION_SET_RING);
		// Receivers get only the event from this broadcast; errorCode is not put into the intent.
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END;
		Intent intent = new Intent(TaskController.ACTION_SET_RING);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);
		intent.putExtra(TaskController.EXTRA_SERIAL_ID, this.getSerialId());
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public int getTaskState() {
		return taskState;
	}

	@Override
	public void cancel() {
		// The state is set first so it reads CANCELED whether or not an executor exists yet.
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
