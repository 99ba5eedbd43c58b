/*
 * Static helpers that send one HTTP POST or GET with HttpURLConnection and return the outcome as a
 * JSONObject instead of throwing. Each method opens a connection and sets the method, headers and
 * sometimes timeouts. Some also send a Basic Authorization header or write a JSON body. The
 * request goes out when the response code is read. A 200 response is read from the input stream
 * and parsed as JSON, then gets "status_code" and "status_msg" added. Other codes read the error
 * stream and return "status_code", "status_msg", "code" 0 and "message", and any Exception is
 * folded into those same keys.
 */
package com.ts.track.utility;

import android.content.ContentValues;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * There are no fields, so calls share no state and each call opens and disconnects its own
 * connection. On Android, a call made on the main thread fails with NetworkOnMainThreadException,
 * and that lands in the catch block like any other error.
 */
public class RestClient {

    /**
     * Posts a JSON body with no authentication and no timeouts, so the connection's default
     * timeouts apply. The caller tells success from failure by "status_code" and by whether "code"
     * 0 is present.
     */
    public static JSONObject post(String url, JSONObject jsonObjectSend) {

        // Starts as an empty object so the catch block always has something to fill. If parsing
        // fails on a 200, the reply is this empty object plus the error keys.
        JSONObject jsonObjRecv = new JSONObject();
        HttpURLConnection conn = null;
        // Stays 0 when the failure happens before a response code is read, for example on a
        // malformed URL or an unreachable host. That makes "status_code" 0 the sign of "no HTTP
        // reply at all".
        int responseCode = 0;
        try {
            //Connect
            conn = (HttpURLConnection) ((new URL(url).openConnection()));
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // Needed before getOutputStream, otherwise the connection refuses to open a request
            // body.
            conn.setDoOutput(true);
            //Send request
            byte[] postData = jsonObjectSend.toString().getBytes("utf-8");
            // The length is the UTF-8 byte count, not the character count: {"a":"é"} is 9
            // characters but 10 bytes.
            conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
            // All request properties must be set before this point, because setting headers after
            // the connection opens throws IllegalStateException.
            OutputStream out = conn.getOutputStream();
            out.write(postData);
            out.flush();
            out.close();
            //Receive the response from the server
            responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            // Only exactly 200 counts as success. A 201 or 204 goes to the error branch and is
            // reported with "code" 0.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                // readLine strips line terminators, so a multi-line JSON body is joined into one
                // line. That is harmless for JSON between tokens.
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                // The body must be a single JSON object. An array, plain text or an empty body
                // throws JSONException and ends in the catch block with "status_code" 200 and an
                // "exception-->" status_msg.
                jsonObjRecv = new JSONObject(response.toString());
                // These puts overwrite any "status_code" or "status_msg" keys the server sent in
                // its own body.
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
            } else {
                // getErrorStream returns null when the server sent no error body.
                // InputStreamReader then throws NullPointerException, and the catch block reports
                // the real response code with a null exception message.
                InputStream in = conn.getErrorStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                jsonObjRecv = new JSONObject();
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
                // In this method "message" is the HTTP status text, such as "Not Found". The error
                // body just read is discarded.
                jsonObjRecv.put("code", 0);
                jsonObjRecv.put("message", responseMessage);
            }
        } catch (Exception e) {
            // Every error path prefixes status_msg this way, so "exception-->" tells a local
            // failure apart from a server status line.
            String message = "exception-->" + e.getMessage();
            try {
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", message);
                jsonObjRecv.put("code", 0);
                jsonObjRecv.put("message", e.getMessage());
            } catch (JSONException e1) {
                // put only throws here for a null key or a non-finite number, so this path is
                // effectively a logging fallback. The partially filled object is still returned.
                e1.printStackTrace();
            }
        } finally {
            if (conn != null) {
                // Runs on every path, including after the catch, so the socket is released
                // whatever happened above.
                conn.disconnect();
            }
        }
        return jsonObjRecv;
    }

    /**
     * Sends a POST with no body and no custom headers. Connect and read are each limited to 5000
     * ms.
     */
    public static JSONObject post(String url) {

        JSONObject jsonObjRecv = new JSONObject();
        HttpURLConnection conn = null;
        int responseCode = 0;
        try {
            //Connect
            conn = (HttpURLConnection) ((new URL(url).openConnection()));
            // A host that does not accept within 5 s throws SocketTimeoutException. That is
            // reported with "status_code" 0, because responseCode was never set.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            // Output is enabled but nothing is written, so the POST goes out with an empty body
            // when getResponseCode is called.
            conn.setDoOutput(true);
            //Receive the response from the server
            responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                jsonObjRecv = new JSONObject(response.toString());
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
            } else {
                InputStream in = conn.getErrorStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                jsonObjRecv = new JSONObject();
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
                jsonObjRecv.put("code", 0);
                // Unlike the JSON post above, "message" here holds the buffer with the raw error
                // body rather than the status text.
                jsonObjRecv.put("message", response);
            }
        } catch (Exception e) {
            String message = "exception-->" + e.getMessage();
            try {
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", message);
                jsonObjRecv.put("code", 0);
                jsonObjRecv.put("message", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return jsonObjRecv;
    }

    /**
     * Same JSON POST as the first overload, plus HTTP Basic credentials, and a special case for
     * 401 replies.
     */
    public static JSONObject post(String url, String username, String password, JSONObject jsonObjectSend) {

        JSONObject jsonObjRecv = new JSONObject();
        HttpURLConnection conn = null;
        int responseCode = 0;
        try {
            //Connect
            conn = (HttpURLConnection) ((new URL(url).openConnection()));
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            String login = username + ":" + password;
            // NO_WRAP keeps the value on one line, as a header requires. For example, "u:p"
            // becomes "dTpw", sent as "Basic dTpw". getBytes uses the platform default charset.
            String base64login = Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + base64login);
            //Send request
            byte[] postData = jsonObjectSend.toString().getBytes("utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
            OutputStream out = conn.getOutputStream();
            out.write(postData);
            out.flush();
            out.close();
            //Receive the response from the server
            responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                jsonObjRecv = new JSONObject(response.toString());
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
            } else {
                InputStream in = conn.getErrorStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                // On 401 the error body itself is returned as the result. It must be a JSON object
                // with a "message" key; otherwise JSONException leads to the catch block with
                // "status_code" 401.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    jsonObjRecv = new JSONObject(String.valueOf(response));
                    jsonObjRecv.put("code", 0);
                    // Re-puts the server's own "message" unchanged. This branch adds "code" 0 but
                    // no "status_code" or "status_msg" unless the server body already had them.
                    jsonObjRecv.put("message", jsonObjRecv.getString("message"));
                } else {
                    // jsonObjRecv is still the initial empty object here, so the result holds only
                    // these four keys.
                    jsonObjRecv.put("status_code", responseCode);
                    jsonObjRecv.put("status_msg", responseMessage);
                    jsonObjRecv.put("code", 0);
                    jsonObjRecv.put("message", response);
                }
            }
        } catch (Exception e) {
            String message = "exception-->" + e.getMessage();
            try {
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", message);
                jsonObjRecv.put("code", 0);
                jsonObjRecv.put("message", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return jsonObjRecv;
    }

    public static JSONObject get(String url, String username, String password, ContentValues params) {

        JSONObject jsonObjRecv = new JSONObject();
        HttpsURLConnection conn = null;
        int responseCode = 0;
        try {
            String buffer = "";
            // params must hold at least one entry. With none, substring(1) throws and the catch
            // block reports "status_code" 0. Keys and values are URL-encoded as UTF-8. A null value
            // throws on toString.
            for (Map.Entry<String, Object> entry : params.valueSet()) {
                buffer += String.format("&%s=%s", URLEncoder.encode(entry.getKey(), "UTF-8"), URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }
            // drop the leading '&'
            buffer = buffer.substring(1);
            url += "?" + buffer;
            //Connect
            conn = (HttpsURLConnection) ((new URL(url).openConnection()));
            conn.setRequestMethod("GET");
            String login = username + ":" + password;
            String base64login = Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);
            // Same Basic header encoding as the authenticated POST. No timeouts are set on this
            // connection.
            conn.setRequestProperty("Authorization", "Basic " + base64login);
            //Receive the response from the server
            responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                jsonObjRecv = new JSONObject(response.toString());
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
            } else {
                InputStream in = conn.getErrorStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                jsonObjRecv = new JSONObject();
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
                jsonObjRecv.put("code", 0);
                jsonObjRecv.put("message", response);
            }
        } catch (Exception e) {
            String message = "exception-->" + e.getMessage();
            try {
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", message);
                jsonObjRecv.put("code", 0);
                jsonObjRecv.put("message", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return jsonObjRecv;
    }

    /**
     * Unauthenticated GET with query parameters and 5000 ms connect and read timeouts. It accepts
     * any URL scheme that yields an HttpURLConnection.
     */
    public static JSONObject get(String url, ContentValues params) {

        JSONObject jsonObjRecv = new JSONObject();
        HttpURLConnection conn = null;
        int responseCode = 0;
        try {
            String buffer = "";
            // Unlike the authenticated GET, the leading '&' is kept and an empty params set is
            // allowed. A null value still throws on toString and ends in the catch block.
            for (Map.Entry<String, Object> entry : params.valueSet()) {
                buffer += String.format("&%s=%s", URLEncoder.encode(entry.getKey(), "UTF-8"), URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }
            // With {a: 1} the URL gets "?&a=1" appended, and with no params it ends in a bare "?".
            // Any server that parses the query must tolerate the empty first pair.
            url += "?" + buffer;
            //Connect
            conn = (HttpURLConnection) ((new URL(url).openConnection()));
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            //Receive the response from the server
            responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                jsonObjRecv = new JSONObject(response.toString());
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
            } else {
                InputStream in = conn.getErrorStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                jsonObjRecv = new JSONObject();
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
                jsonObjRecv.put("code", 0);
                jsonObjRecv.put("message", response);
            }
        } catch (Exception e) {
            String message = "exception-->" + e.getMessage();
            try {
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", message);
                jsonObjRecv.put("code", 0);
                jsonObjRecv.put("message", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return jsonObjRecv;
    }

    /**
     * Plain GET with 15000 ms connect and read timeouts. Only this overload and the authenticated
     * one below add "code" 1 on success.
     */
    public static JSONObject get(String url) {

        JSONObject jsonObjRecv = new JSONObject();
        // Declared outside the try so the finally block can close them even when reading fails
        // partway through.
        BufferedReader bufferedReader = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        int responseCode = 0;
        try {
            //Connect
            conn = (HttpURLConnection) ((new URL(url).openConnection()));
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            //Receive the response from the server
            responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                jsonObjRecv = new JSONObject(response.toString());
                // Overwrites any "code" the server returned, so callers of this overload can test
                // "code" 1 versus 0 on every path.
                jsonObjRecv.put("code", 1);
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
            } else {
                in = conn.getErrorStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                jsonObjRecv = new JSONObject();
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
                jsonObjRecv.put("code", 0);
                // "message" holds the raw error body, which may be an empty buffer when the server
                // sent nothing.
                jsonObjRecv.put("message", response);
            }
        } catch (Exception e) {
            String message = "exception-->" + e.getMessage();
            try {
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", message);
                jsonObjRecv.put("code", 0);
                jsonObjRecv.put("message", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            try {
                // Closes again after the normal close inside the try. For BufferedReader a second
                // close has no effect, and the first close may have been skipped by an exception.
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonObjRecv;
    }

    /**
     * Same as the plain GET above, with an HTTP Basic Authorization header added before the
     * request is sent.
     */
    public static JSONObject get(String url, String username, String password) {

        JSONObject jsonObjRecv = new JSONObject();
        BufferedReader bufferedReader = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        int responseCode = 0;
        try {
            //Connect
            conn = (HttpURLConnection) ((new URL(url).openConnection()));
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            String raw_auth = username + ":" + password;
            // Encoded on one line with NO_WRAP, so "user:pw" yields "dXNlcjpwdw==" as the
            // credential part of the header.
            String base64_auth = Base64.encodeToString(raw_auth.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + base64_auth);
            //Receive the response from the server
            responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                jsonObjRecv = new JSONObject(response.toString());
                // Success is marked with "code" 1, and failures in both branches below use "code"
                // 0.
                jsonObjRecv.put("code", 1);
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
            } else {
                in = conn.getErrorStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer response = new StringBuffer();
                String inputLine = "";
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                bufferedReader.close();
                jsonObjRecv = new JSONObject();
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", responseMessage);
                jsonObjRecv.put("code", 0);
                jsonObjRecv.put("message", response);
            }
        } catch (Exception e) {
            String message = "exception-->" + e.getMessage();
            try {
                jsonObjRecv.put("status_code", responseCode);
                jsonObjRecv.put("status_msg", message);
                jsonObjRecv.put("code", 0);
                jsonObjRecv.put("message", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (in != null) {
                    in.close();
                }
                // Disconnect comes last, after the reader and stream are closed, so nothing still
                // reads from the released connection.
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonObjRecv;
    }

}
