/*
 * Queries a subscriptions endpoint for one device, game and portal with a GET request, and
 * forwards the raw JSON body to OnHoustonSubscriptionsListener. run reports code 0 with the body
 * on success, or the exception's hashCode and message with empty data on any failure.
 */
package com.calranor.orion.monetisationcore.houston;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HoustonSubscription implements Runnable {
    /**
     * Tag passed to TrafficStats so that this thread's socket traffic is attributed to its own id.
     */
    private final int THREAD_ID = 4244;
    private final String houstonProdUrl = "https://store.example/partners/user_subscriptions.php";
    private final String houstonDevUrl = "https://sandbox.store.example/partners/user_subscriptions.php";
    private final String houstonUatUrl = "https://preview.store.example/partners/user_subscriptions.php";
    /**
     * Filled in createConnection as deviceId, gameId (%d), portal; none of the values are
     * URL-encoded, so reserved characters in them change the query.
     */
    private final String requestParameters = "?deviceid=%s&product=%d&portal=%s";

    private final String portal;
    private final int gameId;
    private final String deviceId;
    private final MonetisationEvents monetisationEvents;

    public HoustonSubscription(String deviceId, int gameId, String portal, MonetisationEvents monetisationEvents){
        this.gameId = gameId;
        this.deviceId = deviceId;
        this.portal = portal;
        this.monetisationEvents = monetisationEvents;
    }

    private String getHoustonUrl(){
        StringBuilder houstonUrl = new StringBuilder();
        // Environment 1 selects sandbox, 2 selects preview, and anything else selects production.
        if(Utils.getHoustonEnv() == 1) {
            houstonUrl.append(houstonDevUrl);
        }
        else if(Utils.getHoustonEnv() == 2) {
            houstonUrl.append(houstonUatUrl);
        }
        else{
            houstonUrl.append(houstonProdUrl);
        }
        houstonUrl.append(requestParameters);
        return houstonUrl.toString();
    }

    private HttpURLConnection createConnection() throws Exception{
        String url = String.format(getHoustonUrl(), deviceId, gameId, portal);
        Utils.Log("[HoustonSubscription] request: " + url);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);

        return conn;
    }

    private String getJsonResponse(InputStream inputStream) throws Exception{
        InputStream in = new BufferedInputStream(inputStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder response = new StringBuilder();
        String line;
        // readLine drops line breaks, so the logged and returned body is one joined line.
        while((line = reader.readLine())!= null){
            response.append(line);
        }
        Utils.Log("[HoustonSubscription] response: " + response.toString());
        return response.toString();
    }

    @Override
    public void run() {
        TrafficStats.setThreadStatsTag(THREAD_ID);

        try {
            HttpURLConnection conn = createConnection();
            conn.connect();

            // An HTTP 4xx/5xx status makes getInputStream throw, so it arrives at the listener as
            // an exception rather than as a body.
            String jsonResponse = getJsonResponse(conn.getInputStream());

            this.monetisationEvents.OnHoustonSubscriptionsListener(0, "", jsonResponse);
            conn.disconnect();
        }
        catch (Exception e){
            Utils.LogError("[HoustonSubscription] Exception: " + e.getMessage());
            // hashCode varies per exception object, so callers can rely only on its being paired
            // with empty data, not on its value.
            this.monetisationEvents.OnHoustonSubscriptionsListener(e.hashCode(), e.getMessage(), "");
        }
    }
}
