/*
 * Fetches one JSON object from the station's API with an HTTP GET: the address is the configured
 * API base with the caller's path appended. The whole body is read into memory and parsed, and any
 * failure comes back as null, so every caller must check for it.
 */
package com.melnetor.m5f12408a9;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station's web API. Callers run it off the main thread.
 */
public class APIManager {
    /**
     * GETs the API address from the settings followed by name. Returns null when the request or
     * the parse fails.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // For a status of 400 or above, HttpURLConnection throws here, so error pages also end
            // as null.
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 only at the end of the stream, and fills up to 4096 bytes per pass.
            for (int n; (n = input.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            input.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
