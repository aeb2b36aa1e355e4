/*
 * Mutable serializable bean holding the fields of a get-songs-by-top-list call on top of Request,
 * set and read through unchecked accessor pairs. Its fields match GetSingerRequest's except that
 * tslistId takes the place of stId, and like that class it has no orderType.
 */
package com.talromex.kuqi.controller.request;

/**
 * No serialVersionUID is declared, so the serialized form's id is derived from the class structure
 * and shifts when fields change.
 */
public class GetSongByTopSongListRequest extends Request
{

    private String serialId;

    private String timestamp;

    private String tslistId;

    /**
     * Starts at 0; setReturnCount stores negative or zero values unchanged.
     */
    private int returnCount;

    private int beginNo;

    private String command;

    private String sender;

    private int language;

    private String verifyData;

    public GetSongByTopSongListRequest()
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

    public String getTslistId()
    {
        return tslistId;
    }

    public void setTslistId(String tslistId)
    {
        this.tslistId = tslistId;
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
     * Overrides the abstract Request.getSerialId and gives back whatever setSerialId last stored.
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
