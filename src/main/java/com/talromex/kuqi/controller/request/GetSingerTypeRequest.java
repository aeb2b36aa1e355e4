/*
 * Sends a language code and sitId with no session id; language is an int, so it goes out as 0 when
 * never set.
 */
package com.talromex.kuqi.controller.request;

public class GetSingerTypeRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private int language;
    private String sitId;

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setSitId(String sitId) {
        this.sitId = sitId;
    }
}
