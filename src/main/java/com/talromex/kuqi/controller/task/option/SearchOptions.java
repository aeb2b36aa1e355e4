/*
 * Holds the parameters of a song search: the key text, match mode, scope, sort order, language and
 * a result window of returnCount items starting at beginNo. The defaults are full-text matching
 * over song name and singer, pinyin-order sorting and 20 results from position 0. Equality
 * compares only the key, mode, scope and order type, so two searches that differ only in language
 * or window count as equal.
 */
package com.talromex.kuqi.controller.task.option;

import com.talromex.kuqi.utils.Language;

public class SearchOptions extends Options {
    private int language = Language.LANGUAGE_UG_CN.value();

    private String key = "";

    private int mode = SEARCH_MODE_ALL_MATCH;

    private int scope = SEARCH_SCOPE_SONG_AND_SINGER;

    private int orderType = SEARCH_ORDER_TYPE_PINYIN;

    private int returnCount = RETURN_COUNT;

    private int beginNo = 0;

    /**
     * 搜索范围，歌名+歌手
     */
    public final static int SEARCH_SCOPE_SONG_AND_SINGER = 0;

    /**
     * 搜索范围，歌名
     */
    public final static int SEARCH_SCOPE_SONG = 1;

    /**
     * 搜索范围，歌手
     */
    public final static int SEARCH_SCOPE_SINGER = 2;

    /**
     * 搜索范围,价格
     */
    public final static int SEARCH_SCOPE_PRICE = 3;

    /**
     * 搜索模式，全文匹配
     */
    public final static int SEARCH_MODE_ALL_MATCH = 0;

    /**
     * 搜索模式，前缀匹配
     */
    public final static int SEARCH_MODE_PREFIX_MATCH = 1;

    /**
     * 搜索结果的排序方式,随机
     */
    public final static int SEARCH_ORDER_TYPE_RANDOM = 0;

    /**
     * 搜索结果的排序方式，音序
     */
    public final static int SEARCH_ORDER_TYPE_PINYIN = 1;

    /**
     * 搜索结果的排序方式，收听次数
     */
    public final static int SEARCH_ORDER_TYPE_LISTEN = 2;

    /**
     * 搜索结果的排序方式，下载次数
     */
    public final static int SEARCH_ORDER_TYPE_DOWNLOAD = 3;

    /**
     * Only the key is set here, and every other field keeps its default. A null key is accepted,
     * and equals treats it as matching only another null key.
     */
    public SearchOptions(String key) {
        this.key = key;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public int getReturnCount() {
        return returnCount;
    }

    public void setReturnCount(int returnCount) {
        this.returnCount = returnCount;
    }

    public int getBeginNo() {
        return beginNo;
    }

    public void setBeginNo(int beginNo) {
        this.beginNo = beginNo;
    }

    @Override
    public boolean equals(Object o) {
        boolean isFlag = false;
        if (o instanceof SearchOptions) {
            SearchOptions s = (SearchOptions) o;
            // Null keys match only each other: a null key on the other object against a non-null
            // key here is unequal, and a non-null key there fails equals against a null key here.
            if (s.key == null && key != null) {
                isFlag = false;
            } else {
                // For example, key "love" with beginNo 0 and the same key with beginNo 20 are
                // equal when mode, scope and order type match, because language, returnCount and
                // beginNo are not compared.
                isFlag = (s.key == null || s.key.equals(key)) && s.mode == mode && s.scope == scope
                        && s.orderType == orderType;
            }
        }
        return isFlag;
    }
}
