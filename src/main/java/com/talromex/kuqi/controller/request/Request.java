/*
 * Abstract serializable base type; every concrete subclass must supply getSerialId returning a
 * String.
 */
package com.talromex.kuqi.controller.request;

import java.io.Serializable;

public abstract class Request
implements
    Serializable
{

    private static final long serialVersionUID = 1L;

    public Request()
    {
    }

    public abstract String getSerialId();

}
