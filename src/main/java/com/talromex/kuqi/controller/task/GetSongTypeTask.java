/*
 * Fetches the song types under one type id for a language and broadcasts the task's lifecycle
 * under the song-type action. The constructor builds the request. execute passes the task to a
 * JSON executor, and onExecuted sends the parsed reply in every case. On the succeed paths a null
 * type list is swapped for an empty one. taskState runs from ready through running to end, or is
 * set to canceled by cancel.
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
import com.talromex.kuqi.controller.response.GetSongTypeResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

import java.util.ArrayList;

public class GetSongTypeTask extends Task {
    private static final long serialVersionUID = 1L;

    /**
     * Null until execute runs, so cancel must check it.
     */
    private TaskExecutor executor;
    /**
     * One of the TASK_STATUS_* values, written only by the constructor, onBegin, onEnd and cancel.
     */
    private int taskState;
    private Request request;

    public GetSongTypeTask(int language, String stId) throws Exception {
        // Exceptions from building the request escape the constructor.
        request = RequestFactory.produceGetSongTypeRequest(language, stId);
        taskState = TASK_STATUS_READY;
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_TYPE);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
        // The begin and end events carry the serial id so receivers can match them to this task.
        intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void execute(Context context) {
        // A new executor is made on each call, and cancel reaches only the newest one.
        executor = new JsonTaskExecutor(this);
        executor.execute(context);
    }

    @Override
    public void onProgress(Context context, long done, long total) {
    }

    @Override
    public void onExecuted(Context context, String responseStr) {
        Gson gson = new Gson();
        GetSongTypeResponse response = gson.fromJson(responseStr, GetSongTypeResponse.class);
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_TYPE);
        // SUCCEED and DATA_NOT_FOUND both report success, and each gives an empty list in place of
        // null.
        if (RespCode.SUCCEED.equals(response.getRespCode())) {
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
            if (response.getSongTypeList() == null)
                response.setSongTypeList(new ArrayList<>());
        } else if (RespCode.DATA_NOT_FOUND.equals(response.getRespCode())) {
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
            if (response.getSongTypeList() == null)
                response.setSongTypeList(new ArrayList<>());
        } else {
            // On failure the type list is left as parsed, so it may be null even though the
            // response is still attached.
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
        }
        intent.putExtra(TaskController.EXTRA_RESPONSE, response);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onError(Context context, int errorCode) {
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_TYPE);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        // The error broadcast carries neither the error code nor the serial id.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onEnd(Context context) {
        taskState = TASK_STATUS_END;
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_TYPE);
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
        // Before execute only the state changes; onEnd later sets END over CANCELED.
        if (null != executor)
            executor.cancel();
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public String getSerialId() {
        // Reads the id from the request each time.
        return request.getSerialId();
    }
}
