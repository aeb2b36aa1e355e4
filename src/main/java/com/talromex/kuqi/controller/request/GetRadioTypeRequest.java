/*
 * Request bean adding an int language and a String radioId to BaseRequest, each read and written
 * unchanged through its accessor pair.
 */
package com.talromex.kuqi.controller.request;

public class GetRadioTypeRequest extends BaseRequest
{

    private static final long serialVersionUID = 5473379082042371586L;

    private int               language;

    /**
     * Null until setRadioId runs; the setter accepts null or empty text.
     */
    private String            radioId;

    public GetRadioTypeRequest()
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

    public String getRadioId()
    {
        return radioId;
    }

    public void setRadioId(String radioId)
    {
        this.radioId = radioId;
    }

}
