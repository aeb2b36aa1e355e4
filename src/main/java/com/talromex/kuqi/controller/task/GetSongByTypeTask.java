/*
 * Runs one paged song query for a song-type id and reports begin, result, error and end as local
 * broadcasts under the type action. The constructor builds the request. execute hands the task to
 * a JSON executor, and onExecuted turns the JSON reply into a broadcast with a normalized song
 * list. taskState records ready, running, end or canceled, and getSerialId reads the id from the
 * request so every event with an id refers to the same task.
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

public class GetSongByTypeTask extends Task {
    private static final long serialVersionUID = 1L;

    /**
     * Remains null until execute is called, which cancel relies on.
     */
    private TaskExecutor executor;
    /**
     * One of the TASK_STATUS_* values; only the constructor, onBegin, onEnd and cancel assign it.
     */
    private int taskState;
    private Request request;

    public GetSongByTypeTask(int language, String stId, int orderType, int returnCount,
            int beginNo) throws Exception {
        // The language, order and paging arguments go straight into the request, and any exception
        // from building it propagates to the caller.
        request = RequestFactory.produceGetSongByTypeRequest(language, stId, orderType, returnCount,
                beginNo);
        taskState = TASK_STATUS_READY;
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_TYPE);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
        // The serial id lets receivers of the shared action pick out this task's begin event.
        intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void execute(Context context) {
        // Each call makes a new executor and overwrites the reference cancel uses.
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
        // DATA_NOT_FOUND counts as success, so an empty page reaches receivers as a succeed event.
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
        // Runs for every response code, so the attached response never carries a null song list; a
        // failed reply without a list gets an empty one too.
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
        // The caller's error code is passed through unchanged.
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
        // Cancel before execute only sets the state; a later onEnd replaces CANCELED with END.
        if (null != executor)
            executor.cancel();
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public String getSerialId() {
        // Reads the id from the request on each call.
        return request.getSerialId();
    }
}
