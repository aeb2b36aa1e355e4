/*
 * A mutable holder for one message's fields, all kept as Strings in the form the setter receives.
 * Nothing is checked or converted on the way in.
 */
package com.talromex.kuqi.sms;

/**
 * One message of the SMS inbox, as SMSContentObserver reads it.
 */
public class SmsInfo {
    private String id;
    private String name;
    private String date;
    private String phoneNumber;
    private String smsbody;
    private String type;
    /**
     * Kept as text, not as a boolean.
     */
    private String read;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSmsbody() {
        return smsbody;
    }

    public void setSmsbody(String smsbody) {
        this.smsbody = smsbody;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRead(String read) {
        this.read = read;
    }
}
