/*
 * Has the same three fields as GetWishByTypeRequest; the two requests differ only in the command
 * string set on BaseRequest.
 */
package com.talromex.kuqi.controller.request;

public class GetWishTypeRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private int language;
    private String wtId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setWtId(String wtId) {
        this.wtId = wtId;
    }
}
