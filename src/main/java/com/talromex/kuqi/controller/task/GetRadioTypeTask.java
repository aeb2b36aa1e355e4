/*
 * Fetches radio types for a language and a radio id and announces each stage as a local broadcast.
 * The constructor builds the request and marks the task ready. onBegin moves it to running,
 * execute gives the task to a fresh JsonTaskExecutor, and onEnd moves it to ended; these three
 * broadcasts and onError's all carry the request's serial id. onExecuted parses the JSON result
 * into a GetRadioTypeResponse and sends it whole. Both success codes make sure the radio type list
 * is not null before it is sent.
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
import com.talromex.kuqi.controller.response.GetRadioTypeResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

import java.util.ArrayList;

/**
 * Fetches radio types for a language and radio id, and reports each step as a local broadcast on
 * ACTION_GET_RADIO_TYPE. EXTRA_EVENT is 0 on begin, 2 on success, 3 on a failure code, 4 on error
 * and 5 on end.
 */
public class GetRadioTypeTask extends Task {

    private static final long serialVersionUID = 1L;
    private int taskState;
    private TaskExecutor executor;
    private Request request;

    /**
     * The language and radio id go unchanged to the factory; any exception it throws propagates,
     * so no task is built without a request.
     */
    public GetRadioTypeTask(int language, String radioId) throws Exception {
        request = RequestFactory.produceGetRadioTypeRequest(language, radioId);
        taskState = TASK_STATUS_READY;
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;
        Intent intent = new Intent(TaskController.ACTION_GET_RADIO_TYPE);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
        // The serial id lets a receiver match this broadcast to the request it started, since
        // every task of this type shares one action.
        intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void execute(Context context) {
        // A new executor replaces any earlier one, so cancel only reaches the executor from the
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
        GetRadioTypeResponse response = gson.fromJson(result,
                GetRadioTypeResponse.class);
        Intent intent = new Intent(TaskController.ACTION_GET_RADIO_TYPE);
        // With the constant on the left, a response lacking respCode goes to the failed branch
        // instead of throwing.
        if (RespCode.SUCCEED.equals(response.getRespCode())) {
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
			// After either success branch the list is set to an empty one when it was missing, so
			// success receivers do not meet a null list from parsing.
			if(response.getRadioTypeList() == null){//如果没有结果,配置空值
				response.setRadioTypeList(new ArrayList<>());
			}
        } else if(RespCode.DATA_NOT_FOUND.equals(response.getRespCode())){
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
			if(response.getRadioTypeList() == null){//如果没有结果,配置空值
				response.setRadioTypeList(new ArrayList<>());
			}
		}else{
            // Failed responses are left as parsed, so their list may still be null.
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
        }
        // The response is put in the intent as an object, so GetRadioTypeResponse must be
        // Serializable or Parcelable for this call to compile.
        intent.putExtra(TaskController.EXTRA_RESPONSE, response);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onError(Context context, int errorCode) {
        Intent intent = new Intent(TaskController.ACTION_GET_RADIO_TYPE);
        // Like begin and end, this carries the serial id, and the error code besides.
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
        intent.putExtra(TaskController.EXTRA_ERROR_CODE, errorCode);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onEnd(Context context) {
        // END replaces whatever state was there, including CANCELED from an earlier cancel.
        taskState = TASK_STATUS_END;
        Intent intent = new Intent(TaskController.ACTION_GET_RADIO_TYPE);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);
        intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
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
        // Before execute has run there is no executor, so cancel then only records the CANCELED
        // state.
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
