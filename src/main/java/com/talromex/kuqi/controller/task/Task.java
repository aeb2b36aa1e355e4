/*
 * Defines the contract each request task follows: callbacks for begin, progress, result, error and
 * end, plus state, cancellation and access to the request and its serial id.
 */
package com.talromex.kuqi.controller.task;

import android.content.Context;

import com.talromex.kuqi.controller.request.Request;

import java.io.Serializable;

public abstract class Task implements Serializable {

    /**
     * The tasks here set READY when built, RUNNING on begin, END on end and CANCELED on cancel.
     */
    public static final int TASK_STATUS_READY = 0;
    public static final int TASK_STATUS_RUNNING = 1;
    public static final int TASK_STATUS_CANCELED = 2;
    public static final int TASK_STATUS_END = 3;

    public abstract void onBegin(Context context);

    public abstract void execute(Context context);

    public abstract void onProgress(Context context, long done,
                                       long total);

    public abstract void onExecuted(Context context, String responseString);

    public abstract void onError(Context context, int errCode);

    public abstract void onEnd(Context context);

    public abstract int getTaskState();

    public abstract void cancel();

    public abstract Request getRequest();

    public abstract String getSerialId();

}
