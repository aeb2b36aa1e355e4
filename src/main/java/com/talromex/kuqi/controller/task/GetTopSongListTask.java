/*
 * Fetches the top song list for one language and reports every lifecycle step as a local broadcast
 * on ACTION_GET_TOP_SONG_LIST, with EXTRA_EVENT telling receivers which step it is. The
 * constructor builds the request and marks the task ready. onBegin marks it running, execute hands
 * the task to a JSON executor, and onExecuted turns the reply into a succeed or failed event.
 * onError reports the error code, and onEnd marks the task ended. cancel can switch the state to
 * canceled at any time, and it also stops the executor once execute has created one.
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
import com.talromex.kuqi.controller.response.GetTopSongListResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

import java.util.ArrayList;

public class GetTopSongListTask extends Task {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Built once in the constructor; getSerialId reads its serial id, so the task's identity is
	 * the request's.
	 */
	private Request request;
	/**
	 * Stays null until execute runs, which is why cancel checks it before use.
	 */
	private TaskExecutor executor;
	private int taskState;
	
	public GetTopSongListTask(Context context, int language) throws Exception {
		// Any exception from the factory propagates out of the constructor, so no task exists when
		// the request cannot be built.
		this.request = RequestFactory.produceGetTopSongListRequest(language);
		this.taskState = TASK_STATUS_READY;
	}
	
	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		
		Intent nIntent = new Intent(TaskController.ACTION_GET_TOP_SONG_LIST);
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void execute(Context context) {
		// Each call creates a new executor and replaces the reference, so cancel only reaches the
		// most recent one.
		executor = new JsonTaskExecutor(this);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {
		
	}

	@Override
	public void onExecuted(Context context, String result) {
		Gson gson = new Gson();
		GetTopSongListResponse topSongListResponse = gson.fromJson(result,
				GetTopSongListResponse.class);
		Intent nIntent = new Intent(TaskController.ACTION_GET_TOP_SONG_LIST);
		String respCode = topSongListResponse.getRespCode();
		
		// Only SUCCEED or DATA_NOT_FOUND produce a succeed event; any other code, null included,
		// falls to the failed branch.
		if (RespCode.SUCCEED.equals(respCode)) {
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		} else if (RespCode.DATA_NOT_FOUND.equals(respCode)) {
			// "007" counts as success; make sure the list is never null
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
			
			if (topSongListResponse.getTopSongListObjList() == null)
				topSongListResponse.setTopSongListObjList(new ArrayList<>());
		} else {
			nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		
		// Added on every branch, so failed events also carry the parsed response and receivers can
		// inspect its code.
		nIntent.putExtra(TaskController.EXTRA_RESPONSE, topSongListResponse);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void onError(Context context, int errorCode) {
		Intent nIntent = new Intent(TaskController.ACTION_GET_TOP_SONG_LIST);
		nIntent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		nIntent.putExtra(TaskController.EXTRA_ERROR_CODE, errorCode);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END;
		
		Intent nIntent = new Intent(TaskController.ACTION_GET_TOP_SONG_LIST);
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
		// The state changes before the executor check, so getTaskState reports canceled even when
		// execute was never called.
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
