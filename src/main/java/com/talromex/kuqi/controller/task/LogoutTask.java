/*
 * Sends a logout request for a session and reports its stages as local broadcasts on the logout
 * action. It parses the JSON reply with Gson and broadcasts success on a SUCCEED code and failed
 * otherwise; neither broadcast carries the response. The begin and end broadcasts also carry the
 * request's serial id so receivers can tie them to this task.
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
import com.talromex.kuqi.controller.response.LogoutResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class LogoutTask extends Task {
	private static final long serialVersionUID = 1L;
	private int taskState;
	private Request request;
	
	private TaskExecutor executor;
	
	public LogoutTask(String sessionId) throws Exception {
		// A factory exception propagates, so construction fails rather than producing a task
		// without a request.
		request = RequestFactory.produceLogoutRequest(sessionId);
		taskState = TASK_STATUS_READY;
	}

	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		//发送开始执行广播
		Intent intent = new Intent(TaskController.ACTION_LOGOUT);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		// The serial id comes from the request, so it is available from construction onward.
		intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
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
	public void onExecuted(Context context, String result) {
		Gson gson = new Gson();
		// Only the response code is read; the rest of the LogoutResponse is dropped when this
		// method returns.
		LogoutResponse logoutResponse = gson.fromJson(result, LogoutResponse.class);
		
		// A null response code goes to the failed branch, since equals is called on the constant.
		if(RespCode.SUCCEED.equals(logoutResponse.getRespCode())) {
			//成功
			Intent intent = new Intent(TaskController.ACTION_LOGOUT);
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
			LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
			instance.sendBroadcast(intent);
		} else {
			//失败
			Intent intent = new Intent(TaskController.ACTION_LOGOUT);
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
			LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
			instance.sendBroadcast(intent);
		}
		
	}

	@Override
	public void onError(Context context, int errorCode) {
		//发送错误Action
		Intent intent = new Intent(TaskController.ACTION_LOGOUT);
		// Neither the error code nor the serial id is attached to this broadcast.
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END;
		//发送结束Action
		Intent intent = new Intent(TaskController.ACTION_LOGOUT);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);
		// Same serial id as the begin broadcast, so receivers can pair the two.
		intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}

	@Override
	public int getTaskState() {
		return taskState;
	}

	@Override
	public void cancel() {
		// Set before the executor is stopped, so getTaskState reports canceled even if execute
		// never ran.
		taskState = TASK_STATUS_CANCELED;
		if(executor != null)
			executor.cancel();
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
