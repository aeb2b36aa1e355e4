/*
 * Runs one request built from a song id and reports its progress as local broadcasts on
 * ACTION_GET_ALL_LAN_INFO, each tagged with an EXTRA_EVENT value. The constructor builds the
 * request and marks the task ready. onBegin marks it running, and execute hands the task itself to
 * a new JsonTaskExecutor. onExecuted turns a JSON result into a GetAllLanInfoResponse, onError
 * reports an error code, and onEnd marks the task ended. The taskState field is shared by these
 * methods and by cancel, so whichever of them ran last decides what getTaskState returns.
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
import com.talromex.kuqi.controller.response.GetAllLanInfoResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class GetAllLanInfoTask extends Task {

    private static final long serialVersionUID = 1L;
    private int taskState;
    private TaskExecutor executor;
    private Request request;

    /**
     * Any exception from the factory propagates, so the task is never built when its request
     * cannot be made.
     */
    public GetAllLanInfoTask(String songId) throws Exception {
        request = RequestFactory.produceGetAllLanInfoRequest(songId);
        taskState = TASK_STATUS_READY;
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;
        Intent intent = new Intent(TaskController.ACTION_GET_ALL_LAN_INFO);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
        // Only the event is set here, so begin, end and error intents for this action carry no
        // serial id to match them to a request.
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void execute(Context context) {
        // A new executor is made on every call, so cancel reaches only the executor from the
        // latest execute.
        executor = new JsonTaskExecutor(this);
        executor.execute(context);
    }

    @Override
    public void onProgress(Context context, long done, long total) {
    }

    @Override
    public void onExecuted(Context context, String result) {
        Gson gson = new Gson();
        GetAllLanInfoResponse response = gson.fromJson(result,
                GetAllLanInfoResponse.class);
        Intent intent = new Intent(TaskController.ACTION_GET_ALL_LAN_INFO);
        // The constant is on the left of equals, so a body with no respCode falls to the failed
        // branch instead of throwing; such a body yields EVENT_TASK_FAILED.
        if (RespCode.SUCCEED.equals(response.getRespCode())) {
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
        } else {
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
        }
        // The whole response object travels in the intent, so GetAllLanInfoResponse must be
        // Serializable or Parcelable for this putExtra call to compile.
        intent.putExtra(TaskController.EXTRA_RESPONSE, response);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onError(Context context, int errorCode) {
        Intent intent = new Intent(TaskController.ACTION_GET_ALL_LAN_INFO);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        intent.putExtra(TaskController.EXTRA_ERROR_CODE, errorCode);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onEnd(Context context) {
        taskState = TASK_STATUS_END;
        Intent intent = new Intent(TaskController.ACTION_GET_ALL_LAN_INFO);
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
        // cancel does not end the task: a later onEnd replaces CANCELED with END, and before
        // execute has run there is no executor, so only the state changes.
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
