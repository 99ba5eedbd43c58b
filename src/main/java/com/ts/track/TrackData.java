/*
 * Holds one vehicle's latest report as a mutable bean filled through setters and read through
 * getters, with no logic of its own. Unlike HistoryData, it keeps position, fuel and temperature
 * as text, so its non-numeric fields read as an empty string when unset, while no, speed, heading
 * and diff_minute read as 0. Callers that need numbers must convert the text themselves.
 */
package com.ts.track;

/**
 * The latest report of one vehicle in the live tracking list. String fields that a reply lacks
 * stay empty.
 */
public class TrackData {
    /**
     * An int, so an unset row number reads as 0 rather than as empty text.
     */
    private int no;
    private String imei = "";
    private String tracker_model = "";
    private String iconPath = "";
    private String plate_no = "";
    private String data_date = "";
    private String state = "";
    /**
     * Speed and heading are plain ints: an unset value looks the same as a real 0.
     */
    private int speed;
    private int heading;
    private String gps_status = "";
    private String power_status = "";
    private int diff_minute;
    /**
     * Fuel and temperature are text here, whereas HistoryData uses Double: an absent value is the
     * empty string here and null there.
     */
    private String fuel_left = "";
    private String temp = "";
    private String in1 = "";
    private String in2 = "";
    private String address = "";
    /**
     * Position as text: Double.parseDouble on the still-empty value throws NumberFormatException,
     * so a caller that converts it must check for empty first.
     */
    private String lat = "";
    private String lng = "";
    /**
     * Defaults to empty here, whereas HistoryData leaves license null.
     */
    private String license = "";
    private String track1 = "";
    private String dlt_synch = "";

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getTracker_model() {
        return tracker_model;
    }

    public void setTracker_model(String tracker_model) {
        this.tracker_model = tracker_model;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getPlate_no() {
        return plate_no;
    }

    public void setPlate_no(String plate_no) {
        this.plate_no = plate_no;
    }

    public String getData_date() {
        return data_date;
    }

    public void setData_date(String data_date) {
        this.data_date = data_date;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public String getGps_status() {
        return gps_status;
    }

    public void setGps_status(String gps_status) {
        this.gps_status = gps_status;
    }

    public String getPower_status() {
        return power_status;
    }

    public void setPower_status(String power_status) {
        this.power_status = power_status;
    }

    public int getDiff_minute() {
        return diff_minute;
    }

    public void setDiff_minute(int diff_minute) {
        this.diff_minute = diff_minute;
    }

    public String getFuel_left() {
        return fuel_left;
    }

    public void setFuel_left(String fuel_left) {
        this.fuel_left = fuel_left;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getIn1() {
        return in1;
    }

    public void setIn1(String in1) {
        this.in1 = in1;
    }

    public String getIn2() {
        return in2;
    }

    public void setIn2(String in2) {
        this.in2 = in2;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        // Any string is kept as given; nothing checks that it is a number.
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getDlt_synch() {
        return dlt_synch;
    }

    public void setDlt_synch(String dlt_synch) {
        this.dlt_synch = dlt_synch;
    }
}
