/*
 * Request bean adding one int language to BaseRequest; only classes in this package can construct
 * it.
 */
package com.talromex.kuqi.controller.request;

public class GetAdvertRequest extends BaseRequest
{

    private int language;

    GetAdvertRequest()
    {
    }

    public int getLanguage()
    {
        return language;
    }

    public void setLanguage(int language)
    {
        this.language = language;
    }
}
