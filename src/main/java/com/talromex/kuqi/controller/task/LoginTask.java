/*
 * Logs in with a phone number and password and reports each stage as a local broadcast on the
 * login action. On a SUCCEED reply it writes a login analysis record with the round-trip duration,
 * caches the session id and the phone number as the username in the TaskController singleton, and
 * broadcasts success with the parsed LoginResponse. Any other code broadcasts failed. onBegin
 * stamps the start time that onExecuted reads for the duration.
 */
package com.talromex.kuqi.controller.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.talromex.kuqi.controller.RespCode;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.request.LoginRequest;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.request.RequestFactory;
import com.talromex.kuqi.controller.response.LoginResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;
import com.talromex.kuqi.database.AnalysisDao;
import com.talromex.kuqi.database.AnalysisDao.Analysis;
import com.talromex.kuqi.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginTask extends Task {
	private static final long serialVersionUID = 1L;
	private int taskState;
	/**
	 * Held as LoginRequest rather than Request so onExecuted can read the user phone back after a
	 * successful login.
	 */
	private LoginRequest request;
	private TaskExecutor executor;
	long beginMillis;
	
	public LoginTask(String userPhone, String password) throws Exception {
		// The cast assumes the factory returns a LoginRequest; if it does not, the constructor
		// throws ClassCastException.
		request = (LoginRequest) RequestFactory.produceLoginRequest(userPhone, password);
		taskState = TASK_STATUS_READY;
	}

	@Override
	public void onBegin(Context context) {
		beginMillis = System.currentTimeMillis();
		taskState = TASK_STATUS_RUNNING;
		//发送开始执行广播
		Intent intent = new Intent(TaskController.ACTION_LOGIN);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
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
	public void onExecuted(final Context context, String result) {
		Gson gson = new Gson();
		LoginResponse loginResponse = gson.fromJson(result, LoginResponse.class);
		
		//发送
		Intent intent = new Intent(TaskController.ACTION_LOGIN);
		if(RespCode.SUCCEED.equals(loginResponse.getRespCode())) {
			
			//统计登录
			try {
				long endMillis = System.currentTimeMillis();
				// For example, if onBegin ran at 10,000 ms and the reply arrives at 10,850 ms, the
				// duration is 850.
				long duration = endMillis - beginMillis;
				// Speed is fixed at 0 for login records; only the duration comes from timing.
				long speed = 0;
				
				Analysis login = new Analysis();
				login.setAction("login");
				login.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				login.setDuration(duration);
				login.setNetwork(Analysis.getActiveNetworkName(context));
				login.setSpeed(speed);
				
				AnalysisDao analysisDao = new AnalysisDao(context);
				analysisDao.add(login);
			} catch(Exception e) {
				LogUtils.w("", e);
			}
			
			
			//执行成功
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
			
			//缓存SessionId、Username
			String sessionId = loginResponse.getSessionId();
			// The session and username are cached before the broadcast below is sent, so receivers
			// handling success already see them in TaskController.
			TaskController taskController = TaskController.getInstance();
			taskController.setSessionId(sessionId);
			taskController.setUsername(request.getUserPhone());
			// Reset on every successful login.
			taskController.setValidCodeSucceed(false);
			
		} else {
			//服务器返回错误
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
		}
		// Attached on both branches so that receivers of the failed event can also read the server
		// code.
		intent.putExtra(TaskController.EXTRA_RESPONSE, loginResponse);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, int errorCode) {
		//发送错误Action
		Intent intent = new Intent(TaskController.ACTION_LOGIN);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		intent.putExtra(TaskController.EXTRA_ERROR_CODE, errorCode);
		LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
		instance.sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END;
		//发送结束Action
		Intent intent = new Intent(TaskController.ACTION_LOGIN);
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
		// Guards against a cancel that arrives before execute has created the executor.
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
