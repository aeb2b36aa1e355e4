/*
 * Repeats SendValidCodeRequest's targetType and receiver and adds the code, passing all three
 * through unchecked.
 */
package com.talromex.kuqi.controller.request;

public class ValidValidCodeRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private int targetType;
    private String receiver;
    private String code;

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
