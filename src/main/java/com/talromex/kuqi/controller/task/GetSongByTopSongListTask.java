/*
 * Runs one paged song query for a top-song list id and broadcasts its lifecycle under the
 * top-song-list action. The request is built in the constructor. execute passes the task to a JSON
 * executor, and onExecuted parses and forwards the reply. None of the broadcasts here carry the
 * serial id, so receivers can only tell tasks apart by action and order. taskState goes from ready
 * to running to end, or to canceled through cancel.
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
import com.talromex.kuqi.controller.response.GetSongByTopSongListResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

import java.util.ArrayList;

public class GetSongByTopSongListTask extends Task {
    private static final long serialVersionUID = 1L;

    /**
     * Null until execute runs, so cancel checks it first.
     */
    private TaskExecutor executor;
    /**
     * Holds a TASK_STATUS_* value, written by the constructor, onBegin, onEnd and cancel.
     */
    private int taskState;
    private Request request;

    public GetSongByTopSongListTask(int language, String tslistId, int returnCount,
            int beginNo) throws Exception {
        // Exceptions from the factory escape the constructor.
        request = RequestFactory.produceGetSongByTopSongListRequest(language, tslistId,
                returnCount, beginNo);
        taskState = TASK_STATUS_READY;
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
        // Only the event is sent, with no serial id.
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
        GetSongByTopSongListResponse response = gson.fromJson(responseStr,
                GetSongByTopSongListResponse.class);
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST);
        // SUCCEED and DATA_NOT_FOUND both produce a succeed event.
        if (RespCode.SUCCEED.equals(response.getRespCode())) {
            intent.putExtra(TaskController.EXTRA_EVENT,
                    TaskController.EVENT_TASK_SUCCEED);
        } else if (RespCode.DATA_NOT_FOUND.equals(response.getRespCode())) {
            intent.putExtra(TaskController.EXTRA_EVENT,
                    TaskController.EVENT_TASK_SUCCEED);
            // Only the DATA_NOT_FOUND branch replaces a null list. A SUCCEED or failed reply is
            // forwarded with the list exactly as Gson parsed it, which may be null.
            if (response.getSongObjList() == null) {
                response.setSongObjList(new ArrayList<>());
            }
        } else {
            intent.putExtra(TaskController.EXTRA_EVENT,
                    TaskController.EVENT_TASK_FAILED);
        }
        // The response is attached in every branch, including failure.
        intent.putExtra(TaskController.EXTRA_RESPONSE, response);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onError(Context context, int errorCode) {
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST);
        // Receivers get only the error event; the error code and serial id are not added.
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onEnd(Context context) {
        taskState = TASK_STATUS_END;
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_TOP_SONG_LIST);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int getTaskState() {
        return taskState;
    }

    @Override
    public void cancel() {
        taskState = TASK_STATUS_CANCELED;
        // Before execute there is no executor, so only the state changes; onEnd later writes END
        // over it.
        if (null != executor)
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
