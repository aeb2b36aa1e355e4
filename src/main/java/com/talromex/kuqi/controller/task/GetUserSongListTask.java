/*
 * Loads a session's song lists for one language and broadcasts each lifecycle step on
 * ACTION_GET_USER_SONG_LIST, with EXTRA_EVENT naming the step. The constructor builds the request
 * and marks the task ready. onBegin marks it running, and execute hands the task to a JSON
 * executor. onExecuted parses the reply into a succeed or failed event that carries the response,
 * and onEnd marks the task ended. cancel marks the task canceled at any time and stops the
 * executor once one exists.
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
import com.talromex.kuqi.controller.response.GetUserSongListResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

import java.util.ArrayList;

public class GetUserSongListTask extends Task {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Built once in the constructor; getSerialId derives the task's serial id from it.
	 */
	private Request request;
	/**
	 * Null until execute runs, hence the check in cancel.
	 */
	private TaskExecutor executor;
	private int taskState;
	
	public GetUserSongListTask(String sessionId, int language)
			throws Exception {
		// Factory exceptions propagate, so the task is never half-built.
		this.request = RequestFactory.produceGetUserSongListRequest(sessionId, language);
		this.taskState = TASK_STATUS_READY;
	}

	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		
		Intent nIntent = new Intent(TaskController.ACTION_GET_USER_SONG_LIST);
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}

	@Override
	public void execute(Context context) {
		// Each call replaces the stored executor, so cancel only stops the latest.
		executor = new JsonTaskExecutor(this);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {
		
	}

	@Override
	public void onExecuted(Context context, String result) {
		Gson gson = new Gson();
		GetUserSongListResponse userSongListResponse = gson.fromJson(result,
				GetUserSongListResponse.class);
		Intent nIntent = new Intent(TaskController.ACTION_GET_USER_SONG_LIST);
		String respCode = userSongListResponse.getRespCode();
		
		// SUCCEED and DATA_NOT_FOUND both produce a succeed event; only the DATA_NOT_FOUND branch
		// replaces a null list, so on plain SUCCEED the list is left as parsed.
		if (RespCode.SUCCEED.equals(respCode)) {
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		} else if (RespCode.DATA_NOT_FOUND.equals(respCode)) {
			// "007" counts as success; make sure the list is never null
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
			
			if (userSongListResponse.getUserSongListObjList() == null)
				userSongListResponse.setUserSongListObjList(new ArrayList<>());
		} else {
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		
		// Added on every branch, failure included, so receivers always get the parsed response.
		nIntent.putExtra(TaskController.EXTRA_RESPONSE, userSongListResponse);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}

	@Override
	public void onError(Context context, int errorCode) {
		Intent nIntent = new Intent(TaskController.ACTION_GET_USER_SONG_LIST);
		// errorCode is not placed on the intent; receivers see only the error event.
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END;
		
		Intent nIntent = new Intent(TaskController.ACTION_GET_USER_SONG_LIST);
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
		// Set before the executor check, so it holds even if execute never ran.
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
