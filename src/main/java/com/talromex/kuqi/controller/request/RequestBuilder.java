/*
 * Generic contract whose build method returns one instance of a Request subtype.
 */
package com.talromex.kuqi.controller.request;

public interface RequestBuilder<T extends Request>
{
    public T build();
}
