/*
 * Requests share data for a single song and reports the outcome through local broadcasts on
 * TaskController.ACTION_SONG_SHARE_SONG. The constructor builds the request from the song id, and
 * execute passes the task to a JsonTaskExecutor. Begin and end broadcasts mark the task running
 * and ended; onExecuted parses the reply into a SongShareSongResponse and sends it with a succeed
 * or fail event, and onError sends an error event alone. cancel sets the canceled state and
 * forwards to the executor when execute has already created one.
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
import com.talromex.kuqi.controller.response.SongShareSongResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class SongShareSongTask extends Task{

	private static final long serialVersionUID = 1L;
	private Request request;
	private TaskExecutor executor;
	private int taskState;

	public SongShareSongTask(String songId) throws Exception {
		// The song id is the only input; the factory turns it into the request whose serial id
		// this task reports.
		request = RequestFactory.produceSongShareSongRequest(songId);
		taskState = TASK_STATUS_READY;
	}

	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		Intent intent = new Intent(TaskController.ACTION_SONG_SHARE_SONG);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void execute(Context context) {
		executor = new JsonTaskExecutor(this);
		// A new executor is made on each call and replaces the stored one, so cancel stops only
		// the latest.
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {
		
	}

	@Override
	public void onExecuted(Context context, String response) {
		Gson gson = new Gson();
		SongShareSongResponse songShareSongResponse = gson.fromJson(response, SongShareSongResponse.class);
		Intent intent = new Intent(TaskController.ACTION_SONG_SHARE_SONG);
		// Success means the reply code equals RespCode.SUCCEED; any other value gives
		// EVENT_TASK_FAILED, and the parsed response is attached in both cases.
		if(RespCode.SUCCEED.equals(songShareSongResponse.getRespCode())){
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		}else{
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		intent.putExtra(TaskController.EXTRA_RESPONSE, songShareSongResponse);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, int errorCode) {
		Intent intent = new Intent(TaskController.ACTION_SONG_SHARE_SONG);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		// Set before the end broadcast so listeners see the final state.
		taskState = TASK_STATUS_END;
		Intent intent = new Intent(TaskController.ACTION_SONG_SHARE_SONG);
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
		// Only the state changes if execute has not yet run, because executor is still null then.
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
		// Read from the request built in the constructor, so the id never changes for this task.
		return request.getSerialId();
	}

}
