/*
 * Posts a listen record, made of a user phone and a song id, to the server as a JSON request and
 * reports each stage as a local broadcast on the listen-song record-post action. The reply is
 * parsed with Gson into an AddCommentResponse. A SUCCEED response code gives the success event and
 * any other code gives the failed event, while errors reported through onError give the error
 * event with its code.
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

public class ListenSongRecordPostTask extends Task {
	private static final long serialVersionUID = 1L;
	private int taskState;
	private Request request;
	private TaskExecutor executor;
	
	public ListenSongRecordPostTask(String userPhone, String songId) throws Exception {
		// A factory exception propagates out of the constructor, so no task exists without a
		// request.
		request = RequestFactory.produceListenSongRecordPostRequest(userPhone, songId);
		taskState = TASK_STATUS_READY;
	}

	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		
		//发送开始执行广播
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_RECORD_POST);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}

	@Override
	public void execute(Context context) {
		// Kept in a field so cancel can reach it; it is null until execute runs.
		executor = new JsonTaskExecutor(this);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {
		
	}

	@Override
	public void onExecuted(Context context, String result) {
		Gson gson = new Gson();
		AddCommentResponse response = gson.fromJson(result, AddCommentResponse.class);
		
		//发送
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_RECORD_POST);
		// Calling equals on the constant sends a null response code to the failed branch instead
		// of throwing.
		if(RespCode.SUCCEED.equals(response.getRespCode())) {
			//执行成功
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		} else {
			//服务器返回错误
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		// The parsed response is attached for both outcomes, so receivers can inspect the server
		// code.
		intent.putExtra(TaskController.EXTRA_RESPONSE, response);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, int errorCode) {
		//发送错误Action
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_RECORD_POST);
		// The error event is separate from failed: it comes through onError and carries the error
		// code, while failed comes from a parsed reply.
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		intent.putExtra(TaskController.EXTRA_ERROR_CODE, errorCode);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		// Set even after a cancel, so a canceled task that reaches onEnd ends in the END state.
		taskState = TASK_STATUS_END;
		//发送结束Action
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_RECORD_POST);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}

	@Override
	public int getTaskState() {
		return taskState;
	}

	@Override
	public void cancel() {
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
