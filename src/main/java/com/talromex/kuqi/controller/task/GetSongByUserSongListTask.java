/*
 * Fetches the songs of one user song list for a session and broadcasts the task's lifecycle under
 * the user-song-list action. The constructor builds the request from the session id, language and
 * list id. execute hands the task to a JSON executor, and onExecuted turns the reply into a
 * succeed or failed event. Unlike paged queries, there are no count or begin arguments, and only a
 * SUCCEED reply carries the response to receivers.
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
import com.talromex.kuqi.controller.response.GetSongByUserSongListResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

public class GetSongByUserSongListTask extends Task {
    private static final long serialVersionUID = 1L;

    /**
     * Null until execute, so cancel checks it first.
     */
    private TaskExecutor executor;
    /**
     * Holds a TASK_STATUS_* value, set by the constructor, onBegin, onEnd and cancel.
     */
    private int taskState;
    private Request request;

    public GetSongByUserSongListTask(String sessionId, int language, String uslistId)
            throws Exception {
        // The session id becomes part of the request, and exceptions from the factory escape the
        // constructor.
        request = RequestFactory.produceGetSongByUserSongListRequest(sessionId, language,
                uslistId);
        taskState = TASK_STATUS_READY;
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_USER_SONG_LIST);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
        // Sends only the event, without a serial id.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void execute(Context context) {
        // Each call replaces the executor that cancel reaches.
        executor = new JsonTaskExecutor(this);
        executor.execute(context);
    }

    @Override
    public void onProgress(Context context, long done, long total) {
    }

    @Override
    public void onExecuted(Context context, String responseStr) {
        Gson gson = new Gson();
        GetSongByUserSongListResponse response = gson.fromJson(responseStr,
                GetSongByUserSongListResponse.class);
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_USER_SONG_LIST);
        // Only SUCCEED counts as success here. Any other code, including DATA_NOT_FOUND, yields a
        // failed event, so receivers must not expect a response on failure.
        if (RespCode.SUCCEED.equals(response.getRespCode())) {
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
            // The song list is forwarded as parsed, with no replacement of a null list.
            intent.putExtra(TaskController.EXTRA_RESPONSE, response);
        } else {
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onError(Context context, int errorCode) {
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_USER_SONG_LIST);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        // Neither the error code nor the serial id is added to this broadcast.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onEnd(Context context) {
        taskState = TASK_STATUS_END;
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_USER_SONG_LIST);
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
        // Without an executor only the state changes, and a later onEnd overwrites CANCELED with
        // END.
        if (null != executor)
            executor.cancel();
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public String getSerialId() {
        // Delegates to the request, which holds the id.
        return request.getSerialId();
    }
}
