/*
 * Sends a password change for a session, given the old and new password, and reports its stages as
 * local broadcasts on ACTION_MODIFY_USER_PASSWD. The request is built once in the constructor.
 * execute passes the task to a new JsonTaskExecutor. onBegin, onExecuted, onError and onEnd each
 * send a single Intent whose EXTRA_EVENT marks the stage. onExecuted turns the reply JSON into a
 * ModifyUserPasswdResponse and chooses the succeed or failed event from its response code. The
 * hooks and cancel share taskState, which getTaskState returns.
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
import com.talromex.kuqi.controller.response.ModifyUserPasswdResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class ModifyUserPasswdTask extends Task {

    private static final long serialVersionUID = 1L;

    private Request request;

    private TaskExecutor executor;

    /**
     * Goes from READY in the constructor to RUNNING in onBegin and END in onEnd. cancel sets
     * CANCELED and stops the current executor if there is one.
     */
    private int taskState;

    public ModifyUserPasswdTask(String sessionId, String passwordBefore, String passwordAfter)
            throws Exception {
        // Both passwords go into the request here, and the factory may throw, in which case no
        // task is created.
        request = RequestFactory.produceModifyUserPasswdRequest(sessionId, passwordBefore, passwordAfter);
        taskState = TASK_STATUS_READY;
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;

        Intent i = new Intent(TaskController.ACTION_MODIFY_USER_PASSWD);
        i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void execute(Context context) {
        // The executor is replaced on every call, and only the newest one is kept for cancel.
        executor = new JsonTaskExecutor(this);
        executor.execute(context);
    }

    @Override
    public void onProgress(Context context, long done, long total) {

    }

    @Override
    public void onExecuted(Context context, String resultJson) {
        Gson gson = new Gson();
        ModifyUserPasswdResponse response = gson.fromJson(resultJson,
                ModifyUserPasswdResponse.class);

        Intent i = new Intent(TaskController.ACTION_MODIFY_USER_PASSWD);
        // Any response code other than RespCode.SUCCEED is broadcast as failed. In both cases the
        // parsed response goes out under EXTRA_RESPONSE.
        if (RespCode.SUCCEED.equals(response.getRespCode())) {
            i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
        } else {
            i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
        }

        i.putExtra(TaskController.EXTRA_RESPONSE, response);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onError(Context context, int errorCode) {
        Intent i = new Intent(TaskController.ACTION_MODIFY_USER_PASSWD);
        i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        // The executor's error code rides along under EXTRA_ERROR_CODE next to the error event.
        i.putExtra(TaskController.EXTRA_ERROR_CODE, errorCode);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onEnd(Context context) {
        taskState = TASK_STATUS_END;

        Intent i = new Intent(TaskController.ACTION_MODIFY_USER_PASSWD);
        i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int getTaskState() {
        return taskState;
    }

    @Override
    public void cancel() {
        taskState = TASK_STATUS_CANCELED;
        // A cancel before execute finds no executor and only records the CANCELED state.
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
