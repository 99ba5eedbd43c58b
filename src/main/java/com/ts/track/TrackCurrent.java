/*
 * Holds one vehicle's current tracking record: seventeen values set once in the constructor and
 * read back through getters. It has no setters, so an instance does not change after creation.
 * Coordinates, state, GPS status, inputs, power status, fuel, temperature, icon path and address
 * are kept as strings, while the row number, speed, heading and minute difference are ints.
 */
package com.ts.track;

public class TrackCurrent {
    private int no;
    private String data_date;
    private String plate_no;
    private String lat;
    private String lng;
    private String state;
    private String gps_status;
    private int speed;
    private int heading;
    private String fuel_left;
    private String temp;
    private String iconPath;
    private int diff_minute;
    private String in1;
    private String in2;
    private String power_status;
    private String address;

    /**
     * Arguments are assigned by position, so callers must pass them in exactly this order; several
     * neighbours share the String type, and a swap would still compile.
     */
    public TrackCurrent(int no, String data_date, String plate_no, String lat, String lng, String state, String gps_status, int speed, int heading, String fuel_left, String temp, String iconPath, int diff_minute, String in1, String in2, String power_status, String address) {
        this.no = no;
        this.data_date = data_date;
        this.plate_no = plate_no;
        this.lat = lat;
        this.lng = lng;
        this.state = state;
        this.gps_status = gps_status;
        this.speed = speed;
        this.heading = heading;
        this.fuel_left = fuel_left;
        this.temp = temp;
        this.iconPath = iconPath;
        this.diff_minute = diff_minute;
        this.in1 = in1;
        this.in2 = in2;
        this.power_status = power_status;
        this.address = address;
    }

    public int getNo() {
        return no;
    }

    public String getData_date() {
        return data_date;
    }

    public String getPlate_no() {
        return plate_no;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getState() {
        return state;
    }

    public String getGps_status() {
        return gps_status;
    }

    public int getSpeed() {
        return speed;
    }

    public int getHeading() {
        return heading;
    }

    public String getFuel_left() {
        return fuel_left;
    }

    public String getTemp() {
        return temp;
    }

    public String getIconPath() {
        return iconPath;
    }

    public int getDiff_minute() {
        return diff_minute;
    }

    public String getIn1() {
        return in1;
    }

    public String getIn2() {
        return in2;
    }

    public String getPower_status() {
        return power_status;
    }

    public String getAddress() {
        return address;
    }
}
