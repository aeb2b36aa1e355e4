/*
 * Runs one paged song query for a singer id and reports each stage as a local broadcast under the
 * singer action. The request is built once in the constructor. execute hands the task to a JSON
 * executor, and the parsed reply goes out in onExecuted. taskState tracks the task from ready to
 * running to end, and cancel sets it to canceled and stops the executor if one has been made.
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
import com.talromex.kuqi.controller.response.GetSongBySingerResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

import java.util.ArrayList;

public class GetSongBySingerTask extends Task {
    private static final long serialVersionUID = 1L;

    /**
     * Null until execute is called, so cancel must tolerate its absence.
     */
    private TaskExecutor executor;
    /**
     * Holds one of the TASK_STATUS_* values; only the constructor, onBegin, onEnd and cancel write
     * it.
     */
    private int taskState;
    private Request request;

    public GetSongBySingerTask(int language, String singerId, int orderType, int returnCount,
            int beginNo) throws Exception {
        // The paging values (return count and begin number) are passed to the factory as given,
        // and any exception it throws escapes the constructor.
        request = RequestFactory.produceGetSongBySingerRequest(language, singerId, orderType,
                returnCount, beginNo);
        taskState = TASK_STATUS_READY;
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_SINGER);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
        // The begin, error and end events carry the serial id, so receivers can match them to this
        // task.
        intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void execute(Context context) {
        // Each call replaces the executor reference that cancel uses.
        executor = new JsonTaskExecutor(this);
        executor.execute(context);
    }

    @Override
    public void onProgress(Context context, long done, long total) {
    }

    @Override
    public void onExecuted(Context context, String responseStr) {
        Gson gson = new Gson();
        GetSongBySingerResponse response = gson.fromJson(responseStr,
                GetSongBySingerResponse.class);
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_SINGER);
        // Both SUCCEED and DATA_NOT_FOUND produce a succeed event, so "no songs" is treated as an
        // ordinary empty result.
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
        // This is applied whatever the response code, so EXTRA_RESPONSE always holds a non-null
        // song list; for example, a DATA_NOT_FOUND reply with no list field arrives with an empty
        // one.
        if (response.getSongObjList() == null) {
            response.setSongObjList(new ArrayList<>());
        }
        intent.putExtra(TaskController.EXTRA_RESPONSE, response);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onError(Context context, int errorCode) {
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_SINGER);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
        // The error code is forwarded as received.
        intent.putExtra(TaskController.EXTRA_ERROR_CODE, errorCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onEnd(Context context) {
        taskState = TASK_STATUS_END;
        Intent intent = new Intent(TaskController.ACTION_GET_SONG_BY_SINGER);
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
        // With no executor yet, only the state changes; onEnd later sets END over CANCELED.
        if (null != executor)
            executor.cancel();
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public String getSerialId() {
        // Delegates to the request, which owns the id.
        return request.getSerialId();
    }
}
