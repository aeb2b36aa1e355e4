/*
 * Sends a request that gives ringId to a phone number under a session, and broadcasts each
 * lifecycle step on a literal action string. Instead of named constants, it uses the literal key
 * "EXTRA_EVENT" with integer events 0, 2, 3, 4 and 5, and raw task states 0 to 3, so receivers and
 * callers must match these literals exactly. onBegin and onEnd set the state and broadcast, while
 * execute hands the task to a JSON executor. onExecuted checks only the reply code, and cancel
 * sets a state and stops the executor if one exists.
 */
package com.talromex.kuqi.controller.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.request.RequestFactory;
import com.talromex.kuqi.controller.response.GiveSongResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

/**
 * 赠送彩铃任务
 * @ClassName: GiveRingTask 
 */
public class GiveRingTask extends Task {

	private static final long serialVersionUID = 1L;
	
	private Request request;
	/**
	 * Null until execute runs; cancel checks before use.
	 */
	private TaskExecutor executor;
	private int taskState;
	
	public GiveRingTask(String sessionId, String phone, String ringId)
			throws Exception {
		this.request = RequestFactory.produceGiveRingRequest(sessionId, phone, ringId);
		// The constructor sets 0, onBegin 1, cancel 2 and onEnd 3; getTaskState returns these raw
		// values.
		this.taskState = 0;
	}
	
	@Override
	public void onBegin(Context context) {
		taskState = 1;
		
		// The same action literal is repeated in every broadcast here, so changing it means
		// editing each copy.
		Intent nIntent = new Intent("com.talromex.mway.xjmusic.ACTION_GIVE_RING");
		nIntent.putExtra("EXTRA_EVENT", 0);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void execute(Context context) {
		// A new executor per call replaces the stored reference, so cancel reaches only the
		// latest.
		executor = new JsonTaskExecutor(this);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long foreSize, long afterSize) {
		
	}

	@Override
	public void onExecuted(Context context, String result) {
		Gson gson = new Gson();
		// The reply is parsed as GiveSongResponse and only its reply code is read; the response
		// object is never attached to a broadcast.
		GiveSongResponse giveRingResponse = gson.fromJson(result, GiveSongResponse.class);
		String respCode = giveRingResponse.getRespCode();
		
		// A reply code of "000" sends event 2, and any other code, null included, sends event 3.
		if ("000".equals(respCode)) {
			Intent nIntent = new Intent("com.talromex.mway.xjmusic.ACTION_GIVE_RING");
			nIntent.putExtra("EXTRA_EVENT", 2);
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
			lbm.sendBroadcast(nIntent);
		} else {
			Intent nIntent = new Intent("com.talromex.mway.xjmusic.ACTION_GIVE_RING");
			nIntent.putExtra("EXTRA_EVENT", 3);
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
			lbm.sendBroadcast(nIntent);
		}
	}

	@Override
	public void onError(Context context, int errorCode) {
		Intent nIntent = new Intent("com.talromex.mway.xjmusic.ACTION_GIVE_RING");
		// errorCode is not put on the intent; receivers only see event 4.
		nIntent.putExtra("EXTRA_EVENT", 4);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}
	
	@Override
	public void onEnd(Context context) {
		taskState = 3;
		
		Intent nIntent = new Intent("com.talromex.mway.xjmusic.ACTION_GIVE_RING");
		nIntent.putExtra("EXTRA_EVENT", 5);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(nIntent);
	}

	@Override
	public int getTaskState() {
		return taskState;
	}

	@Override
	public void cancel() {
		// Set before the executor check, so the state changes even when execute has not run.
		taskState = 2;
		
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
