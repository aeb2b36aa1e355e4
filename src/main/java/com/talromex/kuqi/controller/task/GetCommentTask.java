/*
 * Fetches comments for a session id and reports each step as a local broadcast on
 * ACTION_GET_COMMENT, with EXTRA_EVENT telling receivers which step it is. The constructor builds
 * the request through RequestFactory and marks the task ready. onBegin marks it running and
 * announces the start, and execute passes the task to a fresh JsonTaskExecutor. onExecuted parses
 * a JSON string into a GetCommentResponse and broadcasts it, and onEnd marks the task ended. A
 * not-found answer is reported as success with an empty comment list.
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
import com.talromex.kuqi.controller.response.GetCommentResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

import java.util.ArrayList;

public class GetCommentTask extends Task {

    private static final long serialVersionUID = 1L;
    private int taskState;
    private TaskExecutor executor;
    private Request request;

    /**
     * A factory exception propagates, so no task exists without its request.
     */
    public GetCommentTask(String sessionId) throws Exception {
        request = RequestFactory.produceGetCommentRequest(sessionId);
        taskState = TASK_STATUS_READY;
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;
        Intent intent = new Intent(TaskController.ACTION_GET_COMMENT);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void execute(Context context) {
        // Each call replaces the executor, so cancel only stops the one started by the most recent
        // execute.
        executor = new JsonTaskExecutor(this);
        executor.execute(context);
    }

    @Override
    public void onProgress(Context context, long done, long total) {
    }

    @Override
    public void onExecuted(Context context, String result) {
        Gson gson = new Gson();
        GetCommentResponse response = gson.fromJson(result,
                GetCommentResponse.class);
        Intent intent = new Intent(TaskController.ACTION_GET_COMMENT);
        // Comparing from the constant side means a null respCode reaches the failed branch rather
        // than throwing.
        if (RespCode.SUCCEED.equals(response.getRespCode())) {
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
        } else if(RespCode.DATA_NOT_FOUND.equals(response.getRespCode())) {
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
			// The list is filled in only on this branch; a SUCCEED response whose list is missing
			// keeps its null list, and a failed one keeps whatever was parsed.
			if(response.getCommentObjList() == null){//如果没有结果,配置空值
				response.setCommentObjList(new ArrayList<>());
			}
		}else{
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
        }
        // The response is attached on every branch, so failed events also carry the parsed body
        // with its respCode.
        intent.putExtra(TaskController.EXTRA_RESPONSE, response);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onError(Context context, int errorCode) {
        // Only the event is set, so receivers of this error get neither an error code nor a serial
        // id from the intent.
        Intent intent = new Intent(TaskController.ACTION_GET_COMMENT);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onEnd(Context context) {
        // Setting END here also replaces a CANCELED state left by an earlier cancel.
        taskState = TASK_STATUS_END;
        Intent intent = new Intent(TaskController.ACTION_GET_COMMENT);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int getTaskState() {
        return taskState;
    }

    @Override
    public void cancel() {
        // When execute has not yet run, executor is null and cancel only changes the state.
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
