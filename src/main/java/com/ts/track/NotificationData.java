/*
 * Holds one notification as five text fields, each starting empty, so a value a reply lacks reads
 * as an empty string rather than null. lat and lng are kept as text and have setters but no
 * getters.
 */
package com.ts.track;

/**
 * One notification of the notification list.
 */
public class NotificationData {
    private String msg_type = "";
    private String send_date = "";
    private String msg = "";
    private String lat = "";
    private String lng = "";

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public String getSend_date() {
        return send_date;
    }

    public void setSend_date(String send_date) {
        this.send_date = send_date;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
