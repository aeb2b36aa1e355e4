/*
 * Request bean adding an int language and a String stId to BaseRequest, read and written through
 * plain accessors without checks.
 */
package com.talromex.kuqi.controller.request;

public class GetSongTypeRequest extends BaseRequest
{
    private static final long serialVersionUID = -3527017515087647201L;

    private int               language;                                       //语言种类

    private String            stId;                                           //父歌曲分类编号

    /**
     * Leaves language at 0 and stId null until the setters run.
     */
    public GetSongTypeRequest()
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

    public String getStId()
    {
        return stId;
    }

    public void setStId(String stId)
    {
        this.stId = stId;
    }
}
