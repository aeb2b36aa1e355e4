/*
 * Produces one configured task of type T; build may throw any exception.
 */
package com.talromex.kuqi.controller.task;

public interface TaskBuilder<T extends Task> {

    public T build() throws Exception;

}
