/*
 * Carries a search key with its language, mode, scope and orderType, plus returnCount and beginNo
 * for how many results to return and from which one. All the ints are primitives, so any left
 * unset are sent as 0.
 */
package com.talromex.kuqi.controller.request;

public class SearchRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private int language;
    private String key;
    private int mode;
    private int scope;
    private int orderType;
    private int returnCount;
    private int beginNo;

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public void setReturnCount(int returnCount) {
        this.returnCount = returnCount;
    }

    public void setBeginNo(int beginNo) {
        this.beginNo = beginNo;
    }
}
