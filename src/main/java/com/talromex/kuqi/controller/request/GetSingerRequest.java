/*
 * Mutable serializable bean holding the fields of a get-singer call on top of Request, stored and
 * returned unchanged by plain accessor pairs. Unlike the by-type variants it has no orderType
 * field.
 */
package com.talromex.kuqi.controller.request;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure and adding,
 * removing or retyping a field changes it.
 */
public class GetSingerRequest extends Request
{

    private String serialId;

    private String timestamp;

    private String stId;

    /**
     * Both ints default to 0 and are stored without range checks.
     */
    private int returnCount;

    private int beginNo;

    private String command;

    private String sender;

    private int language;

    /**
     * Held as plain text; nothing in this class computes or checks it.
     */
    private String verifyData;

    public GetSingerRequest()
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
     * Implements the abstract Request.getSerialId; null until setSerialId is called.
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
