/*
 * Contract for a cancellable unit of work that runs with an Android Context.
 */
package com.talromex.kuqi.controller.task.executor;

import android.content.Context;

public interface TaskExecutor {
    void execute(Context context);

    void cancel();
}
