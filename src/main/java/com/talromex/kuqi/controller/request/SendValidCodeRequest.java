/*
 * Names the receiver and an int targetType; ValidValidCodeRequest sends the same two fields plus
 * the code itself.
 */
package com.talromex.kuqi.controller.request;

public class SendValidCodeRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private int targetType;
    private String receiver;

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }
}
