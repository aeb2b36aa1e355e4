/*
 * Mutable serializable bean holding the fields of one get-singer-by-type call on top of Request.
 * Each setter stores its argument as given and each getter returns it, with no validation, so
 * whoever builds the request must fill every field it needs; getSerialId fulfils the abstract
 * method Request declares.
 */
package com.talromex.kuqi.controller.request;

public class GetSingerByTypeRequest extends Request
{

    /**
     * Equal to the 1L Request declares; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String serialId;

    private String timestamp;

    private String sitId;

    private int orderType;

    /**
     * Unset int fields stay 0; no setter here checks sign or range, so a negative returnCount or
     * beginNo is kept as is.
     */
    private int returnCount;

    private int beginNo;

    private String command;

    private String sender;

    private int language;

    private String verifyData;

    public GetSingerByTypeRequest()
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

    public String getSitId()
    {
        return sitId;
    }

    public void setSitId(String sitId)
    {
        this.sitId = sitId;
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
     * Satisfies Request.getSerialId, so code typed as Request reads this field; it returns null
     * until setSerialId is called.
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

    /**
     * Static, so it is called on the class and always returns 1L.
     */
    public static long getSerialversionuid()
    {
        return serialVersionUID;
    }

}
