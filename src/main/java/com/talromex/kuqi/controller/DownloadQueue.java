/*
 * Runs song download tasks one at a time through an IntentService, keyed by each task's serial id.
 * enqueue and cancel only send an intent with a command extra. onStartCommand, which Android calls
 * on the main thread, records or cancels the task in the static Queue at once, then passes the
 * intent to super so that onHandleIntent later runs it on the service's worker thread. The worker
 * looks the task up again by serial id, so a cancel that arrives first removes it and it is
 * skipped. Every caller shares the Queue, which is guarded by the lock on its map.
 */
package com.talromex.kuqi.controller;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.talromex.kuqi.controller.task.ListenSongDownloadTask;
import com.talromex.kuqi.controller.task.Task;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadQueue extends IntentService {

	private static final int COMMAND_ENQUEUE = 0;
	private static final int COMMAND_CANCEL = 1;

	/**
	 * One static instance, so tasks outlive each service instance and getQueue hands every caller
	 * the same object.
	 */
	private static Queue queue = new Queue();

	public static void enqueue(Context context, ListenSongDownloadTask task) {
		Intent intent = new Intent(context, DownloadQueue.class);
		intent.putExtra("command", COMMAND_ENQUEUE);
		intent.putExtra("task", task);
		context.startService(intent);
	}

	public static void cancel(Context context, String serialId) {
		Intent intent = new Intent(context, DownloadQueue.class);
		intent.putExtra("command", COMMAND_CANCEL);
		intent.putExtra("serialId", serialId);
		context.startService(intent);
	}

	public static Queue getQueue(Context context) {
		return queue;
	}

	public DownloadQueue() {
		super("DownloadQueue");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing command yields -1, which falls to the default branch and does nothing here.
		int command = intent.getIntExtra("command", -1);
		String serialId = null;

		switch (command) {
		case COMMAND_ENQUEUE: {
			ListenSongDownloadTask task = (ListenSongDownloadTask) intent.getSerializableExtra("task");
			serialId = task.getSerialId();
			queue.add(serialId, task);
			// The task object stays in the queue and only its serial id travels on to
			// onHandleIntent, so the worker runs the instance held in the queue and sees any
			// cancel made in between.
			intent.removeExtra("task");
			intent.putExtra("serialId", serialId);
			break;
		}
		// A cancel for an id that is not in the queue, or that was already run and removed, does
		// nothing.
		case COMMAND_CANCEL: {
			serialId = intent.getStringExtra("serialId");
			Task task = queue.get(serialId);
			if (task != null) {
				task.cancel();
				queue.remove(serialId);
			}
			break;
		}
		default:
			break;
		}

		// The base class queues the intent for onHandleIntent; the handling above happens first,
		// so the task is in the queue before it executes.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int command = intent.getIntExtra("command", -1);
		String serialId = null;
		ListenSongDownloadTask task = null;

		switch (command) {
		case COMMAND_ENQUEUE:
			serialId = intent.getStringExtra("serialId");
			// Null when a cancel removed the task before its turn.
			task = queue.get(serialId);
			if (task != null)
				task.execute(this);
			// Removal waits until execute returns, so a running download still shows in get() and
			// isSongInQueue.
			queue.remove(serialId);
			break;
		default:
			break;
		}
	}

	public static class Queue {
		/**
		 * The list keeps enqueue order and the map gives lookup by serial id; both change together
		 * under the map's lock.
		 */
		private ArrayList<String> serialIds = new ArrayList<String>();
		private HashMap<String, ListenSongDownloadTask> serialIdTasks = new HashMap<String, ListenSongDownloadTask>();

		private void add(String serialId, ListenSongDownloadTask task) {
			synchronized (serialIdTasks) {
				serialIds.add(serialId);
				serialIdTasks.put(serialId, task);
			}
		}

		private void remove(String serialId) {
			synchronized (serialIdTasks) {
				serialIds.remove(serialId);
				serialIdTasks.remove(serialId);
			}
		}

		public ListenSongDownloadTask get(String serialId) {
			synchronized (serialIdTasks) {
				return serialIdTasks.get(serialId);
			}
		}

		/**
		 * Builds a fresh list in enqueue order, so callers can iterate it without holding the
		 * lock.
		 */
		public ArrayList<ListenSongDownloadTask> get() {
			ArrayList<ListenSongDownloadTask> tasks = new ArrayList<ListenSongDownloadTask>();

			synchronized (serialIdTasks) {
				for (String serialId : serialIds) {
					tasks.add(serialIdTasks.get(serialId));
				}
			}

			return tasks;
		}

		/**
		 * 用歌曲songId判断该歌曲是否已在下载队列中<br>
		 * Checks by songId, not serialId, whether a task for the song is queued
		 * @param songId
		 * @return true if a queued task downloads the same song
		 */
		public boolean isSongInQueue(String songId) {
			boolean isIn = false;

			synchronized (serialIdTasks) {
				// Stops at the first match; an empty queue gives false.
				for (ListenSongDownloadTask task : serialIdTasks.values()) {
					if (task.isTheSameSong(songId)) {
						isIn = true;
						break;
					}
				}
			}

			return isIn;
		}
	}
}
