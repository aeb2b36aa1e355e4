/*
 * Downloads a song's lyrics file for a session and language to a path chosen by the caller, and
 * reports each stage as a local broadcast on the listen-song lyrics action. It uses the download
 * executor instead of the JSON one, so onExecuted parses nothing and only reports success. Begin,
 * progress, success, error and end each send one broadcast with the matching TaskController event.
 */
package com.talromex.kuqi.controller.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.request.RequestFactory;
import com.talromex.kuqi.controller.task.executor.DownloadTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class ListenSongLrcTask extends Task {
	private static final long serialVersionUID = 1L;
	private int taskState;
	private Request request;
	private String filePath;
	private TaskExecutor executor;
	
	/**
	 * The caller chooses filePath; the task does not derive it from the song or the user.
	 */
	public ListenSongLrcTask(String sessionId, int language, String songId, String filePath)
			throws Exception {
		request = RequestFactory.produceListenSongLrcRequest(sessionId, language, songId);
		this.filePath = filePath;
		taskState = TASK_STATUS_READY;
	}

	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING;
		//发送开始执行广播
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_LRC);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}

	@Override
	public void execute(Context context) {
		// Uses the same executor as song audio downloads but passes false as the third argument;
		// it is kept in a field so cancel can reach it.
		executor = new DownloadTaskExecutor(this, filePath, false);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {
		//发送任务执行进度广播
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_LRC);
		// Progress is forwarded only as broadcasts; unlike the song download task, nothing is
		// stored on the task.
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_PROGRESS);
		intent.putExtra(TaskController.EXTRA_PROGRESS_DONE, done);
		intent.putExtra(TaskController.EXTRA_PROGRESS_TOTAL, total);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}

	@Override
	public void onExecuted(Context context, String result) {
		//发送下载成功Action
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_LRC);
		// The result string is not read; the broadcast carries only the success event.
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		LocalBroadcastManager instance2 = LocalBroadcastManager.getInstance(context);
		instance2.sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, int errorCode) {
	  //发送下载失败Action
      Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_LRC);
      // Receivers get only the event here, with no error code extra attached.
      intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
      LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
      instance.sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		// Set even after a cancel, so a canceled task that reaches onEnd finishes in the END
		// state.
		taskState = TASK_STATUS_END;
		//发送结束Action
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_LRC);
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
		// Guards against a cancel that comes before execute.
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
