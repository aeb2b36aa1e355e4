/*
 * Request bean adding a radio id, language, ordering code and two count fields to BaseRequest;
 * every accessor copies the value straight through without checks.
 */
package com.talromex.kuqi.controller.request;

public class GetSongByRadioRequest extends BaseRequest
{
    private static final long serialVersionUID = 3391859657905592334L;

    private String            radioId;

    private int               language;

    private int               orderType;

    /**
     * returnCount and beginNo both start at 0 and may be set negative, since neither setter checks
     * its argument.
     */
    private int               returnCount;

    private int               beginNo;

    /**
     * Leaves every field at its default: radioId null and the four ints 0.
     */
    public GetSongByRadioRequest()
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

    public int getOrderType()
    {
        return orderType;
    }

    public void setOrderType(int orderType)
    {
        this.orderType = orderType;
    }

    public int getReturnCount()
    {
        return returnCount;
    }

    public void setReturnCount(int returnCount)
    {
        this.returnCount = returnCount;
    }

    public int getBeginNo()
    {
        return beginNo;
    }

    public void setBeginNo(int beginNo)
    {
        this.beginNo = beginNo;
    }
}
