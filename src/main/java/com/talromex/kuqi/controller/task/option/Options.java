/*
 * Serializable base for task options, sharing a default return count of 20.
 */
package com.talromex.kuqi.controller.task.option;

import java.io.Serializable;

public class Options implements Serializable {
    public final static int RETURN_COUNT = 20;
}
