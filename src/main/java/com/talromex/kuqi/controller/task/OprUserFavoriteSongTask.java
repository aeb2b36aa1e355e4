/*
 * Runs a favorite-song operation of type oprType for one session and song, then both broadcasts
 * the outcome on ACTION_OPR_USER_FAVORITE_SONG and shows the user a toast. The request is built
 * and cast in the constructor, because onExecuted needs its isAddOpr and isDeleteOpr checks to
 * choose the success message. execute gives the task to a new JsonTaskExecutor. The begin, result,
 * error and end hooks each send one Intent tagged by EXTRA_EVENT. The reply is parsed only as a
 * BaseResponse, so receivers get just the common response fields. taskState is shared by the hooks
 * and cancel.
 */
package com.talromex.kuqi.controller.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talromex.kuqi.controller.RespCode;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.request.OprUserFavoriteSongRequest;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.request.RequestFactory;
import com.talromex.kuqi.controller.response.BaseResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;
import com.talromex.kuqi.utils.ToastUtils;
import com.talromex.xj.koznak.R;

public class OprUserFavoriteSongTask extends Task {

    private static final long serialVersionUID = 1L;

    private OprUserFavoriteSongRequest request;

    private TaskExecutor executor;

    /**
     * READY after construction, RUNNING after onBegin, END after onEnd. cancel sets CANCELED.
     */
    private int taskState;

    public OprUserFavoriteSongTask(String sessionId, String songId, int oprType) throws Exception {
        // The cast relies on the factory returning an OprUserFavoriteSongRequest. Another type
        // would throw ClassCastException here, and no task would be created.
        request = (OprUserFavoriteSongRequest) RequestFactory.produceOprUserFavoriteSongRequest(
                sessionId, songId, oprType);
        taskState = TASK_STATUS_READY;
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;

        Intent i = new Intent(TaskController.ACTION_OPR_USER_FAVORITE_SONG);
        i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(i);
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
    public void onExecuted(final Context context, String resultJson) {
        Gson gson = new Gson();
        BaseResponse response = gson.fromJson(resultJson, BaseResponse.class);

        // Toasts are posted to the main looper, so they appear on the UI thread whichever thread
        // calls onExecuted.
        Handler handler = new Handler(Looper.getMainLooper());

        Intent i = new Intent(TaskController.ACTION_OPR_USER_FAVORITE_SONG);
        if (RespCode.SUCCEED.equals(response.getRespCode())) {
            i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);

            handler.post(new Runnable() {

                @Override
                public void run() {
                    // If the request is neither an add nor a delete, a successful reply shows no
                    // toast, but the succeed event is still broadcast.
                    if (request.isAddOpr()) {
                        ToastUtils.show(context, R.string.mark_as_favorite_succeed, Toast.LENGTH_LONG);
                    } else if (request.isDeleteOpr()) {
                        ToastUtils.show(context, R.string.collect_canceled, Toast.LENGTH_LONG);
                    }
                }
            });
        } else {
            // Any code other than RespCode.SUCCEED gets the failed event and one generic failure
            // toast, whatever the operation type.
            i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);

            handler.post(new Runnable() {

                @Override
                public void run() {
                    ToastUtils.show(context, R.string.process_failed, Toast.LENGTH_LONG);
                }
            });
        }
        // The broadcast is sent straight away and does not wait for the posted toast to run.
        i.putExtra(TaskController.EXTRA_RESPONSE, response);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onError(Context context, int errorCode) {
        Intent i = new Intent(TaskController.ACTION_OPR_USER_FAVORITE_SONG);
        // The error broadcast carries only the event, and no toast is shown.
        i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onEnd(Context context) {
        taskState = TASK_STATUS_END;

        Intent i = new Intent(TaskController.ACTION_OPR_USER_FAVORITE_SONG);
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
        // With no executor yet, as before execute, only the state flips to CANCELED.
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
