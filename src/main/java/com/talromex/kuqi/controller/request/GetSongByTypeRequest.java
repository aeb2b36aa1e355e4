/*
 * Mutable serializable bean holding the fields of a get-songs-by-type call on top of Request; it
 * mirrors GetSongBySingerRequest field for field except that stId replaces singerId. Getters
 * return and setters store values unchanged, so filling required fields is up to the caller.
 */
package com.talromex.kuqi.controller.request;

/**
 * Without a declared serialVersionUID, Java computes one from the class structure, so any field
 * change alters the serialized identity.
 */
public class GetSongByTypeRequest extends Request
{

    private String serialId;

    private String timestamp;

    private String stId;

    /**
     * Any int is stored; 0 is what a caller gets when setOrderType is never called.
     */
    private int orderType;

    private int returnCount;

    private int beginNo;

    private String command;

    private String sender;

    private int language;

    private String verifyData;

    public GetSongByTypeRequest()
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

    public String getStId()
    {
        return stId;
    }

    public void setStId(String stId)
    {
        this.stId = stId;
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
     * Implements Request's abstract getSerialId; null until setSerialId runs.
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
