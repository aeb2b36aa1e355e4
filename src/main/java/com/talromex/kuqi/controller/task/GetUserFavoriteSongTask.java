/*
 * Loads a session's favorite songs for one language, stores them in the TaskController singleton
 * and broadcasts each lifecycle step on ACTION_GET_USER_FAVORITE_SONG. The constructor builds the
 * request and marks the task ready. onBegin marks it running, and execute hands the task to a JSON
 * executor. onExecuted parses the reply, pushes the song list into the controller on SUCCEED or
 * DATA_NOT_FOUND, and broadcasts the response with a non-null list. onEnd marks the task ended,
 * and cancel marks it canceled and stops the executor if one exists.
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
import com.talromex.kuqi.controller.response.GetUserFavoriteSongResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

import java.util.ArrayList;

public class GetUserFavoriteSongTask extends Task {

	private static final long serialVersionUID = 1L;
	
	private Request request;
	/**
	 * Null until execute creates it; cancel tolerates that.
	 */
	private TaskExecutor executor;
	private int taskState;
	
	public GetUserFavoriteSongTask(String sessionId, int language)
			throws Exception {
		// Factory exceptions propagate, so construction fails as a whole when the request cannot
		// be built.
		this.request = RequestFactory.produceGetUserFavoriteSongRequest(sessionId, language);
		this.taskState = TASK_STATUS_READY;
	}
	
	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		
		Intent nIntent = new Intent(TaskController.ACTION_GET_USER_FAVORITE_SONG);
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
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
		GetUserFavoriteSongResponse favoriteSongResponse = gson.fromJson(result, GetUserFavoriteSongResponse.class);
		Intent nIntent = new Intent(TaskController.ACTION_GET_USER_FAVORITE_SONG);
		String respCode = favoriteSongResponse.getRespCode();
		
		// SUCCEED and DATA_NOT_FOUND run the same two steps, a succeed event and a controller
		// update; every other code, null included, sends a failed event and leaves the
		// controller's favorites untouched.
		if (RespCode.SUCCEED.equals(respCode)) {
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
			TaskController taskController = TaskController.getInstance();
			// The controller gets the list exactly as parsed, which may still be null here because
			// the null check below runs only afterwards.
			taskController.setUserFavoriteSongs(favoriteSongResponse.getSongObjList());
		} else if (RespCode.DATA_NOT_FOUND.equals(respCode)) {
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
			TaskController taskController = TaskController.getInstance();
			taskController.setUserFavoriteSongs(favoriteSongResponse.getSongObjList());
		} else {
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		
		// Runs for every outcome, failure included, so the broadcast response always holds a list;
		// an empty list replaces null in the response only, not in what the controller already
		// received.
		if (favoriteSongResponse.getSongObjList() == null)
			favoriteSongResponse.setSongObjList(new ArrayList<>());
			
		nIntent.putExtra(TaskController.EXTRA_RESPONSE, favoriteSongResponse);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}

	@Override
	public void onError(Context context, int errorCode) {
		Intent nIntent = new Intent(TaskController.ACTION_GET_USER_FAVORITE_SONG);
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		// Only the event goes on this intent; errorCode is not added, so receivers cannot read it
		// from the broadcast.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END;
		
		Intent nIntent = new Intent(TaskController.ACTION_GET_USER_FAVORITE_SONG);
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
		// Set before the executor check, so a task canceled before execute still reports canceled.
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
