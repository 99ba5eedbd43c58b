/*
 * Sends HTTP requests with HttpURLConnection and turns every outcome into one JSONObject instead
 * of throwing exceptions. Each of the three static methods opens its own connection, sets headers,
 * writes a UTF-8 JSON body in the post variants, then reads the reply line by line. A 200 reply is
 * parsed as a JSON object and gets status_code and status_msg added. Any other status yields a new
 * object with the status, code 0 and the error body as message. An exception yields status_code,
 * an "exception-->" status_msg, code 0 and the exception message, and the connection is
 * disconnected in finally.
 */
package com.ts.track.utility;

import android.content.ContentValues;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient2 {

    /**
     * Posts jsData as a JSON body without credentials. Callers tell outcomes apart by status_code:
     * 200 with the server's own fields, another HTTP code with code 0, or 0 when the failure came
     * before any response code was read.
     */
    public static JSONObject post(String url, JSONObject jsData) {
        JSONObject jsResult = new JSONObject();
        HttpURLConnection connection = null;
        // Declared outside the try so the catch block can report the status already reached; it
        // stays 0 if no response code was read.
        int responseCode = 0;
        String responseMessage = "";
        try {
            URL urlLink = new URL(url);
            connection = (HttpURLConnection) urlLink.openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Content-Type","application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // Needed before getOutputStream so that the connection sends a request body.
            connection.setDoOutput(true);

            // Encoding first lets Content-Length count bytes rather than characters: {"n":"é"} is
            // 9 characters but 10 UTF-8 bytes.
            byte[] outputInBytes = jsData.toString().getBytes("utf-8");

            connection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));

            // Every header must be set before this call, because request properties can't be
            // changed once the connection has started.
            OutputStream os = connection.getOutputStream();
            os.write(outputInBytes);
            os.flush();
            os.close();


            // getResponseCode waits for the reply. Only exactly 200 takes the success branch, so
            // 201 or 204 go through the error branch.
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream ois = connection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(ois));
                StringBuffer sb = new StringBuffer();
                String line;
                // readLine drops line terminators, so the lines are joined directly before
                // parsing.
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                // If the body is not a JSON object this throws. The catch then fills the
                // still-empty initial object, with the real status code because responseCode was
                // already set.
                jsResult = new JSONObject(sb.toString());
                jsResult.put("status_code",responseCode);
                jsResult.put("status_msg",responseMessage);
            }
            else
            {
                // Non-200 bodies come from getErrorStream. When the server sent none it returns
                // null, building the reader throws, and the catch block reports the failure.
                InputStream ois = connection.getErrorStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(ois));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                // A fresh object is used, so fields from a JSON error body are not merged in; the
                // raw text goes under message.
                jsResult = new JSONObject();
                jsResult.put("status_code", responseCode);
                jsResult.put("status_msg",responseMessage);
                jsResult.put("code", 0);
                jsResult.put("message", sb);
            }

        } catch (Exception e) {
            // status_msg gets a prefix so callers can tell a local failure from a server status
            // message.
            String strErr = "exception-->" + e.getMessage();
            try {
                jsResult.put("status_code",responseCode);
                jsResult.put("status_msg",strErr);
                jsResult.put("code", 0);
                jsResult.put("message", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            // connection is still null when the URL is malformed or openConnection fails, so
            // disconnect is skipped in that case.
            if (connection != null) {
                connection.disconnect();
            }

        }
        return jsResult;
    }

    /**
     * Same flow as the two-argument post, with HTTP Basic authentication built from user and
     * password.
     */
    public static JSONObject post(String url, String user, String password, JSONObject jsData) {
        JSONObject jsResult = new JSONObject();
        HttpURLConnection connection = null;
        int responseCode = 0;
        String responseMessage = "";
        try {
            URL urlLink = new URL(url);
            connection = (HttpURLConnection) urlLink.openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);


            String loginPassword = user + ":" + password;
            // NO_WRAP keeps the Base64 text on one line, because a header value can't contain a
            // line break. For user "a" and password "b", "a:b" encodes to "YTpi" and the header
            // becomes "Basic YTpi".
            byte[] loginPasswordBase64 = Base64.encode(loginPassword.getBytes(), Base64.NO_WRAP);
            String loginFin = new String(loginPasswordBase64);

            String sAuth = "Basic " + loginFin;
            connection.setRequestProperty("Authorization", sAuth);

            byte[] outputInBytes = jsData.toString().getBytes("utf-8");
            connection.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));

            OutputStream os = connection.getOutputStream();
            os.write(outputInBytes);
            os.flush();
            os.close();


            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream ois = connection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(ois));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                jsResult = new JSONObject(sb.toString());
                jsResult.put("status_code", responseCode);
                jsResult.put("status_msg", responseMessage);
            }
            else {
                InputStream ois = connection.getErrorStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(ois));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                jsResult = new JSONObject();
                jsResult.put("status_code", responseCode);
                jsResult.put("status_msg", responseMessage);
                jsResult.put("code", 0);
                jsResult.put("message", sb);
            }

        } catch (Exception e) {
            String strErr = "exception-->" + e.getMessage();
            try {
                jsResult.put("status_code",responseCode);
                jsResult.put("status_msg", strErr);
                jsResult.put("code", 0);
                jsResult.put("message", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

        }
        return jsResult;

    }

    /**
     * Sends a GET with Basic authentication and passes contentValues as URL-encoded query
     * parameters. No body is written, and no Content-Type or Accept header is set.
     */
    public static JSONObject get(String url, String user, String password, ContentValues contentValues) {
        JSONObject jsResult = new JSONObject();
        HttpURLConnection connection = null;
        int responseCode = 0;
        String responseMessage = "";
        try {
            String postData = "";
            // Every pair is prefixed with "&", so the query starts with "?&": {id=5} gives url +
            // "?&id=5", and an empty ContentValues leaves a trailing "?". A null value throws on
            // toString and is reported through the catch block.
            for (Map.Entry<String, Object> entry : contentValues.valueSet()) {
                postData += String.format("&%s=%s", URLEncoder.encode(entry.getKey(), "UTF-8"), URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }

            url += "?" + postData;
            URL urlLink = new URL(url);
            connection = (HttpURLConnection) urlLink.openConnection();

            connection.setRequestMethod("GET");

            String loginPassword = user + ":" + password;
            byte[] loginPasswordBase64 = Base64.encode(loginPassword.getBytes(), Base64.NO_WRAP);
            String loginFin = new String(loginPasswordBase64);

            String sAuth = "Basic " + loginFin;
            connection.setRequestProperty("Authorization", sAuth);

            // No output stream is opened, so this call is what connects and sends the request.
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream ois = connection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(ois));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                jsResult = new JSONObject(sb.toString());
                jsResult.put("status_code", responseCode);
                jsResult.put("status_msg", responseMessage);
            }
            else {
                InputStream ois = connection.getErrorStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(ois));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                jsResult = new JSONObject();
                jsResult.put("status_code", responseCode);
                jsResult.put("status_msg", responseMessage);
                jsResult.put("code", 0);
                jsResult.put("message", sb);
            }

        } catch (Exception e) {
            String strErr = "exception-->" + e.getMessage();
            try {
                jsResult.put("status_code",responseCode);
                jsResult.put("status_msg", strErr);
                jsResult.put("code", 0);
                jsResult.put("message", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

        }
        return jsResult;

    }
}
