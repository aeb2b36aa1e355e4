/*
 * Runs Task objects in two ways. enqueue hands a task to a static thread pool and returns at once,
 * while an intent sent to the service carries a serialized task that onHandleIntent runs on the
 * service's single worker thread. The pool starts one core thread per processor, and because its
 * work queue is unbounded, extra tasks wait in line instead of growing the pool. After shutdown
 * nothing recreates the pool, so later enqueue calls are dropped.
 */
package com.talromex.kuqi.controller;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.talromex.kuqi.controller.task.Task;
import com.talromex.kuqi.utils.LogUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务队列，在随机的时间添加任务进来，并执行<br>
 * TaskQueue accept coming tasks in a random time, and execute them
 * 
 */
public class TaskQueue extends IntentService {

	/**
	 * Used only in log lines: runningId numbers each enqueue call, and runningCount tracks tasks
	 * inside run.
	 */
	private static int runningId = 0;
	private static int runningCount = 0;
	private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	private static final int MAXIMUM_POOL_SIZE = Math.max(NUMBER_OF_CORES, 4);
	private static ThreadPoolExecutor pool = new ThreadPoolExecutor(NUMBER_OF_CORES, MAXIMUM_POOL_SIZE, 1,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());

	public static void enqueue(final Context context, final Task task) {
		// The id advances even when the task is then dropped after shutdown.
		final int currentRunningId = ++runningId;
		// After shutdown the pool is gone and the task is not accepted.
		if (pool == null)
			return;
		pool.execute(new Runnable() {
			@Override
			public void run() {
				runningCount++;
				LogUtils.w("runningId=" + currentRunningId + ", countOfRunning=" + runningCount + ", Begin");
				task.execute(context);
				LogUtils.w("runningId=" + currentRunningId + ", countOfRunning=" + runningCount + ", End");
				runningCount--;
			}
		});
	}

	public static void shutdown() {
		if (pool != null) {
			pool.shutdown();
			pool = null;
		}
	}

	public TaskQueue() {
		super("TaskQueue");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Expects a Serializable extra named "task" that holds a Task.
		Task task = (Task) intent.getSerializableExtra("task");
		task.execute(this);
	}
}
