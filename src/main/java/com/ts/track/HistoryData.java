/*
 * Holds one vehicle history point as a mutable bean that callers fill through the setters and read
 * back through the getters, with no logic between them. Text fields other than in1, in2, license
 * and track1 start as empty strings, and the primitive fields start at zero, so an unset heading,
 * speed, position or driver_id_status reads as 0. HistoryFragmentTest builds these records by hand
 * and reads them back from the list adapter and from the Intent sent to the map.
 */
package com.ts.track;

import java.io.Serializable;

/**
 * One history record of a vehicle. It travels to the map screens in an Intent extra, so it is
 * Serializable. License, inputs, fuel_left and temp stay null when the record lacks them.
 */
public class HistoryData implements Serializable {
    /**
     * Record number in list order; HistoryFragmentTest numbers records from 1 and checks the first
     * and last no of the slice sent to the map.
     */
    private int no;
    /**
     * HistoryFragmentTest reads this as yyyy-MM-dd HH:mm:ss text and cuts the date and the time
     * out of it by character position.
     */
    private String data_date = "";
    private String car_status = "";
    private String state = "";
    private String gps_status = "";
    /**
     * In the test's expectations, the history row picks its direction icon from the sector this
     * falls in, for example 310 giving wn and 200 giving s.
     */
    private int heading;
    private int speed;
    private String in1;
    private String in2;
    private double lat;
    private double lng;
    private String license;
    private String power_status = "";
    /**
     * Boxed, so a record without fuel or temperature keeps null instead of 0.0; the test expects
     * an empty fuel and temp cell for such a row.
     */
    private Double fuel_left;
    private Double temp;
    /**
     * Raw card text; the test expects the driver name to be derived from it.
     */
    private String track1 = "";
    private int driver_id_status;

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getData_date() {
        return data_date;
    }

    public void setData_date(String data_date) {
        this.data_date = data_date;
    }

    public void setCar_status(String car_status) {
        this.car_status = car_status;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getGps_status() {
        return gps_status;
    }

    public void setGps_status(String gps_status) {
        this.gps_status = gps_status;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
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

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getPower_status() {
        return power_status;
    }

    public void setPower_status(String power_status) {
        this.power_status = power_status;
    }

    public Double getFuel_left() {
        return fuel_left;
    }

    public void setFuel_left(Double fuel_left) {
        this.fuel_left = fuel_left;
    }

    public Double getTemp() {
        return temp;
    }

    public void setTemp(Double temp) {
        this.temp = temp;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public int getDriver_id_status() {
        return driver_id_status;
    }

    public void setDriver_id_status(int driver_id_status) {
        this.driver_id_status = driver_id_status;
    }
}
