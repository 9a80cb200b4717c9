/*
 * Fetches store JSON with a GET request and hands it to one MonetisationEvents listener chosen by
 * the request type. getHoustonUrl builds the environment base, adds packs.php for Packs and
 * Initialisation, and appends a query format. createConnection then fills that format with the
 * game id, portal and language. run reports success with code 0 and the body; on any exception it
 * reports the exception's hashCode and message with empty data to the same listener.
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

public class HoustonDynamicStore implements Runnable {
    /**
     * Decides both the URL path and which listener receives the result.
     */
    public enum RequestType{
        Packs,
        Feed,
        Initialisation
    }

    private final int THREAD_ID = 4243;
    private final String houstonProdUrl = "https://store.example/store/v2/";
    private final String houstonDevUrl = "https://sandbox.store.example/store/v2/";
    private final String houstonUatUrl = "https://preview.store.example/store/v2/";
    /**
     * Filled in createConnection in the order gameId (%d), portal, language; the values are
     * inserted without URL encoding.
     */
    private final String requestParameters = "?product=%d&portal=%s&language=%s";

    private final String portal;
    private final String languageCode;
    private final int gameId;

    private final RequestType requestType;
    private final MonetisationEvents monetisationEvents;

    public HoustonDynamicStore(int gameId, String portal, String languageCode, MonetisationEvents monetisationEvents, RequestType requestType){
        this.gameId = gameId;
        this.portal = portal;
        // A null language falls back to "en"; portal is stored as given.
        this.languageCode = (languageCode == null) ? "en" : languageCode;
        this.monetisationEvents = monetisationEvents;
        this.requestType = requestType;
    }

    private String getHoustonUrl(){
        StringBuilder houstonUrl = new StringBuilder();

        // Environment 1 selects sandbox, 2 selects preview, and any other value selects
        // production.
        if (Utils.getHoustonEnv() == 1){
            houstonUrl.append(houstonDevUrl);
        }
        else if(Utils.getHoustonEnv() == 2){
            houstonUrl.append(houstonUatUrl);
        }
        else{
            houstonUrl.append(houstonProdUrl);
        }
        // Feed adds no file name, so its query follows the base path directly, as in
        // "store/v2/?product=...".
        if(requestType.equals(RequestType.Packs) || requestType.equals(RequestType.Initialisation)){
            houstonUrl.append("packs.php");
        }
        houstonUrl.append(requestParameters);
        return houstonUrl.toString();
    }

    private HttpURLConnection createConnection() throws Exception{
        // create url request
        String url = String.format(getHoustonUrl(), gameId, portal, languageCode);
        Utils.Log("[HoustonDynamicStore] request: " + url);

        // create connection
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
        // Lines are joined without separators, and the bytes are decoded with the platform default
        // charset.
        while((line = reader.readLine())!= null){
            response.append(line);
        }
        Utils.Log("[HoustonDynamicStore] response: " + response.toString());
        return response.toString();
    }

    @Override
    public void run() {
        TrafficStats.setThreadStatsTag(THREAD_ID);
        try {
            HttpURLConnection conn = createConnection();
            conn.connect();

            // HttpURLConnection.getInputStream throws for 4xx/5xx statuses, so those reach the
            // catch path; any other status is reported as success with whatever body it has.
            String jsonResponse = getJsonResponse(conn.getInputStream());
            if(requestType.equals(RequestType.Packs)){
                this.monetisationEvents.OnProductDynamicStoreListener(0, "", jsonResponse);
            }
            else if(requestType.equals(RequestType.Initialisation)){
                this.monetisationEvents.OnInitialisedListener(0, "", jsonResponse);
            }
            else {
                this.monetisationEvents.OnFeedDynamicStoreListener(0, "", jsonResponse);
            }
            // Skipped if a listener throws or an exception occurs earlier; the catch block does
            // not disconnect.
            conn.disconnect();
        }
        catch (Exception e){
            Utils.LogError("[HoustonDynamicStore] Exception: " + e.getMessage());
            if(requestType.equals(RequestType.Packs)){
                // The error code is the exception object's hashCode, which differs between
                // exception instances and has no fixed meaning; the message may be null.
                this.monetisationEvents.OnProductDynamicStoreListener(e.hashCode(), e.getMessage(), "");
            }
            else if(requestType.equals(RequestType.Initialisation)){
                this.monetisationEvents.OnInitialisedListener(e.hashCode(), e.getMessage(), "");
            }
            else {
                this.monetisationEvents.OnFeedDynamicStoreListener(e.hashCode(), e.getMessage(), "");
            }
        }
    }
}
