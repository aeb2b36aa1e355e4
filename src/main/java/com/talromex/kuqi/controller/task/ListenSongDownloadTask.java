/*
 * Downloads a song's audio to a per-user file path and reports each stage as a local broadcast on
 * the listen-song download action. The constructor builds the request and records how many bytes
 * the target file already holds, and onBegin stamps the start time. On success it shows a toast,
 * records the file in the downloaded-song table together with the language info, writes an
 * analysis record with duration and speed, then broadcasts success. Progress values are broadcast
 * and also kept for getDone and getTotal, and isTheSameSong lets callers match a task to a song
 * id.
 */
package com.talromex.kuqi.controller.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.request.RequestFactory;
import com.talromex.kuqi.controller.response.GetAllLanInfoResponse;
import com.talromex.kuqi.controller.task.executor.DownloadTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;
import com.talromex.kuqi.database.AnalysisDao;
import com.talromex.kuqi.database.AnalysisDao.Analysis;
import com.talromex.kuqi.database.DownloadedSongDao;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.SDCardUtils;
import com.talromex.kuqi.utils.ToastUtils;
import com.talromex.xj.koznak.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ListenSongDownloadTask extends Task {
	private static final long serialVersionUID = 1L;
	private int taskState;
	private Request request;
	private Song song;
	private GetAllLanInfoResponse lanResponse;
	private TaskExecutor executor;
	private String filePath;
	/**
	 * Bytes already on disk before this task; they are subtracted later so the speed figure counts
	 * only what this download added.
	 */
	long initSize = 0;
	private long done;
	private long total;
	long beginMillis;
	
	public ListenSongDownloadTask(Song song, GetAllLanInfoResponse lanResponse)
			throws Exception {
		request = RequestFactory.produceListenSongRequest(song.getsId(), false);
		this.lanResponse = lanResponse;
		this.song = song;
		String username = TaskController.getInstance().getUsername();
		// The path comes from the username cached in TaskController when the task is constructed,
		// not when it executes.
		filePath = SDCardUtils.getSongFilePath(username, song);
		taskState = TASK_STATUS_READY;
		
		//记录已存在文件的大小，用于计算下载速度
		try{
			if(new File(filePath).exists()) {
				initSize = new File(filePath).length();
			}
		}catch(Exception e) {
			LogUtils.w("", e);
		}
	}

	@Override
	public void onBegin(Context context) {
		// Start time that onExecuted reads to compute duration and speed.
		beginMillis = System.currentTimeMillis();
		taskState = TASK_STATUS_RUNNING;
		//发送开始执行广播
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_DOWNLOAD);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}

	@Override
	public void execute(Context context) {
		// Kept in a field so cancel can stop it; it writes to the same path that initSize was
		// measured on.
		executor = new DownloadTaskExecutor(this, filePath, true);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {
		// The latest values are stored so getDone and getTotal can be polled without listening to
		// broadcasts.
		this.done = done;
		this.total = total;
		//发送任务执行进度广播
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_DOWNLOAD);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_PROGRESS);
		intent.putExtra(TaskController.EXTRA_PROGRESS_DONE, done);
		intent.putExtra(TaskController.EXTRA_PROGRESS_TOTAL, total);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}
	
	public long getDone() {
		return done;
	}
	public long getTotal() {
		return total;
	}
	@Override
	public void onExecuted(final Context context, String result) {
		LogUtils.d("downloaded");
		//提示下载成功
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtils.show(context, R.string.download_succeed, Toast.LENGTH_LONG);
			}
		});
		
		//更新下载记录
		TaskController instance = TaskController.getInstance();
		DownloadedSongDao downloadedSongDao = new DownloadedSongDao(context);
		// The record is written outside the try block below, so a failure in the analysis step
		// does not undo it.
		downloadedSongDao.add(instance.getUsername(), song, filePath, lanResponse);
		
		try {
			File localFile = new File(filePath);
			long endMillis = System.currentTimeMillis();
			long duration = endMillis - beginMillis;
			long size = localFile.length() - initSize;
			// Speed is in KB per second and uses integer steps. For example, 2,097,152 new bytes
			// over 4000 ms gives 2048 * 1000 / 4000 = 512. A zero duration throws here, and the
			// catch then skips the analysis record.
			long speed = size / 1024 * 1000 / duration;
			
			Analysis download = new Analysis();
			download.setAction("download");
			download.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			download.setDuration(duration);
			download.setNetwork(Analysis.getActiveNetworkName(context));
			download.setSpeed(speed);
			
			AnalysisDao analysisDao = new AnalysisDao(context);
			analysisDao.add(download);
		} catch(Exception e) {
			LogUtils.w("", e);
		}
		
		//发送下载成功Action
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_DOWNLOAD);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		LocalBroadcastManager instance2 = LocalBroadcastManager.getInstance(context);
		instance2.sendBroadcast(intent);
	}

	@Override
	public void onError(final Context context, final int errorCode) {
		//提示下载失败
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				ToastUtils.show(context, R.string.download_failed, Toast.LENGTH_LONG);
				// Two toasts are queued: first a generic failure message, then the message that
				// TaskController maps from the error code.
				ToastUtils.show(context, TaskController.getResIdByErrorCode(errorCode), Toast.LENGTH_LONG);
			}
		});
		
		//发送下载失败Action
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_DOWNLOAD);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		intent.putExtra(TaskController.EXTRA_ERROR_CODE, errorCode);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END;
		//发送结束Action
		Intent intent = new Intent(TaskController.ACTION_LISTEN_SONG_DOWNLOAD);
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
	
	public Song getSong() {
		return song;
	}
	
	/**
	 * Compares by song id only, so two Song objects with the same id match.
	 */
	public boolean isTheSameSong(String songId) {
		return song.getsId().equals(songId);
	}

}
