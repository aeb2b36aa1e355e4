/*
 * Holds the signing fields set on every request before it is sent. RegisterRequest.Builder shows
 * the order: command, timestamp and serialId first, then verifyData computed from those three.
 * Only command and serialId can be read back, and serialId also serves the Request accessor.
 */
package com.talromex.kuqi.controller.request;

/**
 * The five fields every request carries. Per-command fields belong to the subclasses: Gson refuses
 * a field name declared twice in one hierarchy.
 */
public abstract class BaseRequest extends Request {

    private static final long serialVersionUID = 1L;

    private String sender;
    private String command;
    private String timestamp;
    private String serialId;
    /**
     * Must be computed from the command, timestamp and serialId stored on this same object, or it
     * will not match them.
     */
    private String verifyData;

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getSerialId() {
        return serialId;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    public void setVerifyData(String verifyData) {
        this.verifyData = verifyData;
    }
}
