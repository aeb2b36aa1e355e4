/*
 * Adds the session id and comment text to the common signed fields; the private fields can be set
 * only through the setters.
 */
package com.talromex.kuqi.controller.request;

public class AddCommentRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String commentContent;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }
}
