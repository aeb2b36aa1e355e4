/*
 * Fetches singers for a language and an id, using an order type, a return count and a begin
 * number, and reports each stage as a local broadcast on ACTION_GET_SINGER_BY_TYPE. The
 * constructor builds the request and sets the task ready. onBegin sets it running, execute passes
 * the task to a new JsonTaskExecutor, and onEnd sets it ended. onExecuted parses a JSON result
 * into a GetSingerByTypeResponse, chooses the event from its respCode and always fills in a
 * missing singer list. Begin, error and end broadcasts each carry the request's serial id.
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
import com.talromex.kuqi.controller.response.GetSingerByTypeResponse;
import com.talromex.kuqi.controller.task.executor.JsonTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

import java.util.ArrayList;

public class GetSingerByTypeTask extends Task {

    private static final long serialVersionUID = 1L;
    private int taskState;
    private TaskExecutor executor;
    private Request request;

    /**
     * All five arguments go unchanged to the factory; an exception from it propagates, so the task
     * is never built without a request.
     */
    public GetSingerByTypeTask(int language, String sitId,
                               int orderType, int returnCount, int beginNo) throws Exception {
        request = RequestFactory.produceGetSingerByTypeRequest(language, sitId,
                orderType, returnCount, beginNo);
        taskState = TASK_STATUS_READY;
    }

    @Override
    public void onBegin(Context context) {
        taskState = TASK_STATUS_RUNNING;
        Intent intent = new Intent(TaskController.ACTION_GET_SINGER_BY_TYPE);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
        // Every task of this type uses the same action, so the serial id is what lets a receiver
        // tell concurrent requests apart.
        intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void execute(Context context) {
        // Each call makes a fresh executor, and cancel only reaches the one made by the latest
        // call.
        executor = new JsonTaskExecutor(this);
        executor.execute(context);
    }

    @Override
    public void onProgress(Context context, long done, long total) {
    }

    @Override
    public void onExecuted(Context context, String result) {
        Gson gson = new Gson();
        GetSingerByTypeResponse response = gson.fromJson(result,
                GetSingerByTypeResponse.class);
        // The code is read once and used by both comparisons; the constant-first equals sends a
        // null code to the failed branch without throwing.
        String code = response.getRespCode();
        Intent intent = new Intent(TaskController.ACTION_GET_SINGER_BY_TYPE);
        if (RespCode.SUCCEED.equals(code)) {
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
        } else if(RespCode.DATA_NOT_FOUND.equals(code)){
			intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		}else{
            intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_FAILED);
        }
		// This runs after the branches, so a failed response gets an empty list as well; for
		// example, an unknown respCode with no list is broadcast as EVENT_TASK_FAILED with an
		// empty list.
		if(response.getSingerObjList() == null){//如果没有结果,配置空值
			response.setSingerObjList(new ArrayList<>());
		}
        // The response goes into the intent as an object, so GetSingerByTypeResponse must be
        // Serializable or Parcelable for this overload.
        intent.putExtra(TaskController.EXTRA_RESPONSE, response);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onError(Context context, int errorCode) {
        Intent intent = new Intent(TaskController.ACTION_GET_SINGER_BY_TYPE);
        intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        intent.putExtra(TaskController.EXTRA_SERIAL_ID, getSerialId());
        // The error code is sent with the serial id, so a receiver can tie the failure to its
        // request.
        intent.putExtra(TaskController.EXTRA_ERROR_CODE, errorCode);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onEnd(Context context) {
        // END replaces any earlier state, including CANCELED.
        taskState = TASK_STATUS_END;
        Intent intent = new Intent(TaskController.ACTION_GET_SINGER_BY_TYPE);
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
        // If execute has not run yet, executor is null and only the state changes.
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
