/*
 * Runs one paged song query for a radio id and reports each stage of its life as a local
 * broadcast. The constructor builds the request once, and execute passes the task to a JSON
 * executor. The parsed reply is broadcast under the same action as the begin, error and end
 * events. The constructor sets taskState to ready, onBegin sets it to running and onEnd sets it to
 * end, while cancel can set it to canceled at any point.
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
import com.talromex.kuqi.controller.response.GetSongByTypeResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

import java.util.ArrayList;

public class GetSongByRadioTypeTask extends Task {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until execute runs, which is why cancel checks it before calling it.
     */
    private TaskExecutor executor;
    /**
     * Holds one of the TASK_STATUS_* values and is written only by the constructor, onBegin, onEnd
     * and cancel.
     */
    private int taskState;
    private Request request;

    public GetSongByRadioTypeTask(int language, String radioId, int orderType, int returnCount,
            int beginNo) throws Exception {
        // Any exception from the factory leaves the constructor, so no task object exists when the
        // request cannot be built.
        request = RequestFactory.produceGetSongByRadioRequest(language, radioId, orderType, returnCount, beginNo);
        taskState = TASK_STATUS_READY;
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_TYPE);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
        // The serial id lets a receiver tell this task's begin event apart from other tasks
        // sharing the action.
        intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void execute(Context context) {
        // A fresh executor is made on each call, and the field keeps only the newest one for
        // cancel to reach.
        executor = new JsonTaskExecutor(this);
        executor.execute(context);
    }

    @Override
    public void onProgress(Context context, long done, long total) {
    }

    @Override
    public void onExecuted(Context context, String responseStr) {
        Gson gson = new Gson();
        GetSongByTypeResponse response = gson.fromJson(responseStr,
                GetSongByTypeResponse.class);
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_TYPE);
        // DATA_NOT_FOUND is also reported as success, so an empty result reaches receivers as a
        // succeed event rather than a failure.
        if (RespCode.SUCCEED.equals(response.getRespCode())) {
            intent.putExtra(TaskController.EXTRA_EVENT,
                    TaskController.EVENT_TASK_SUCCEED);
        } else if (RespCode.DATA_NOT_FOUND.equals(response.getRespCode())) {
            intent.putExtra(TaskController.EXTRA_EVENT,
                    TaskController.EVENT_TASK_SUCCEED);
        } else {
            intent.putExtra(TaskController.EXTRA_EVENT,
                    TaskController.EVENT_TASK_FAILED);
        }
        // This runs for every response code, including failures, so a reply with no list still
        // arrives with an empty list instead of null.
        if (response.getSongObjList() == null) {
            response.setSongObjList(new ArrayList<>());
        }
        intent.putExtra(TaskController.EXTRA_RESPONSE, response);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onError(Context context, int errorCode) {
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_TYPE);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
        // The error code is passed on to receivers unchanged.
        intent.putExtra(TaskController.EXTRA_ERROR_CODE, errorCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onEnd(Context context) {
        taskState = TASK_STATUS_END;
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_TYPE);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);
        intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int getTaskState() {
        return taskState;
    }

    @Override
    public void cancel() {
        taskState = TASK_STATUS_CANCELED;
        // Cancelling before execute only changes the state, because no executor exists yet; a
        // later onEnd call would overwrite CANCELED with END.
        if (null != executor)
            executor.cancel();
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public String getSerialId() {
        // The id is read from the request on each call rather than kept in this class.
        return request.getSerialId();
    }
}
