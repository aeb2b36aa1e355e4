/*
 * Mutable serializable bean holding the fields of a get-songs-by-singer call on top of Request.
 * Each setter stores its argument as given, including null, and each getter returns it; its fields
 * match GetSongByTypeRequest's one for one except that singerId takes the place of stId.
 */
package com.talromex.kuqi.controller.request;

/**
 * With no serialVersionUID declared, the JVM computes one from the class shape, so editing fields
 * breaks deserialization of instances written before the edit.
 */
public class GetSongBySingerRequest extends Request
{

    private String serialId;

    private String timestamp;

    private String singerId;

    private int orderType;

    /**
     * Defaults to 0 when unset, like beginNo; neither is range-checked.
     */
    private int returnCount;

    private int beginNo;

    private String command;

    private String sender;

    private int language;

    private String verifyData;

    public GetSongBySingerRequest()
    {
        super();
    }

    public String getSender()
    {
        return sender;
    }

    public void setSender(String sender)
    {
        this.sender = sender;
    }

    public String getCommand()
    {
        return command;
    }

    public void setCommand(String command)
    {
        this.command = command;
    }

    public int getLanguage()
    {
        return language;
    }

    public void setLanguage(int language)
    {
        this.language = language;
    }

    public String getSingerId()
    {
        return singerId;
    }

    public void setSingerId(String singerId)
    {
        this.singerId = singerId;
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

    public String getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Fulfils Request's abstract getSerialId; returns null until set.
     */
    public String getSerialId()
    {
        return serialId;
    }

    public void setSerialId(String serialId)
    {
        this.serialId = serialId;
    }

    public String getVerifyData()
    {
        return verifyData;
    }

    public void setVerifyData(String verifyData)
    {
        this.verifyData = verifyData;
    }

}
