/*
 * Runs a song search and broadcasts its stages on ACTION_SEARCH. The seven search parameters go to
 * RequestFactory when the task is built, either one by one or unpacked from a SearchOptions.
 * execute hands the task to a fresh JsonTaskExecutor. onExecuted parses a SearchResponse and sorts
 * its code three ways: succeed, not-found treated as success, or failed. For the not-found case it
 * makes sure the song list is never null. The other hooks send begin, error and end events, and
 * cancel and the hooks share taskState.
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
import com.talromex.kuqi.controller.response.SearchResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;
import com.talromex.kuqi.controller.task.option.SearchOptions;

import java.util.ArrayList;

public class SearchTask extends Task {

    private static final long serialVersionUID = 1L;

    private Request request;

    private TaskExecutor executor;

    /**
     * READY after construction, RUNNING after onBegin, END after onEnd. cancel sets CANCELED.
     */
    private int taskState;

    public SearchTask(int language, String key, int mode, int scope, int orderType,
            int returnCount, int beginNo) throws Exception {
        // The values are forwarded unchanged, so paging by beginNo and returnCount is handled by
        // the request, not by this task.
        request = RequestFactory.produceSearchRequest(language, key, mode, scope, orderType,
                returnCount, beginNo);
        taskState = TASK_STATUS_READY;
    }

    public SearchTask(SearchOptions options) throws Exception {
        // Reads each field from the options once, so later changes to that SearchOptions object do
        // not affect this task.
        this(options.getLanguage(), options.getKey(), options.getMode(), options.getScope(),
                options.getOrderType(), options.getReturnCount(), options.getBeginNo());
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;

        Intent i = new Intent(TaskController.ACTION_SEARCH);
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
    public void onExecuted(Context context, String resultJson) {
        Gson gson = new Gson();
        SearchResponse response = gson.fromJson(resultJson, SearchResponse.class);

        Intent i = new Intent(TaskController.ACTION_SEARCH);
        // Codes other than SUCCEED and DATA_NOT_FOUND give the failed event, but the response is
        // still attached.
        if (RespCode.SUCCEED.equals(response.getRespCode())) {
            i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
        } else if (RespCode.DATA_NOT_FOUND.equals(response.getRespCode())) {
            // an empty result still counts as a successful search
            i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
            // A not-found reply may have no list, so an empty one is put in. Receivers of the
            // succeed event can then iterate songObjList without a null check, for example getting
            // a size of 0.
            if (response.getSongObjList() == null) {
                response.setSongObjList(new ArrayList<>());
            }
        } else {
            i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
        }
        i.putExtra(TaskController.EXTRA_RESPONSE, response);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onError(Context context, int errorCode) {
        Intent i = new Intent(TaskController.ACTION_SEARCH);
        // Only the error event is sent here, without the errorCode value.
        i.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onEnd(Context context) {
        taskState = TASK_STATUS_END;

        Intent i = new Intent(TaskController.ACTION_SEARCH);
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
        // Cancelling before execute finds a null executor, so only taskState changes.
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
