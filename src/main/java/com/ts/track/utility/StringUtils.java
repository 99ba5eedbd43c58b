package com.ts.track.utility;

public class StringUtils {
    // Appends padding characters after str until it reaches length
    public static String RPad(String str,Integer length, char padChar){
        return length - str.length() > 0
                ? (str + String.format("%" + (length - str.length()) + "s", "").replace(" ", String.valueOf(padChar)))
                : str;
    }
    // Prepends padding characters before str until it reaches length
    public static String LPad(String str,Integer length, char padChar){
        return length - str.length() > 0
                ? (String.format("%" + (length - str.length()) + "s", "").replace(" ", String.valueOf(padChar))+str)
                : str;
    }

}
