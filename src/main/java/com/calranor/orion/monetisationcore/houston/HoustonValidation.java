/*
 * Validates a store purchase by POSTing receipt fields to a portal-specific partner URL and
 * reporting the result through OnValidatePurchaseListener. run writes the form body from
 * buildRequestData, parses the whole response as JSON, and takes code and code_str as the error
 * pair. It builds a HoustonTransaction from the first order and from renewal_data, adds a
 * transaction id taken from a response header, and sends it as JSON. Any exception is only logged,
 * so the listener is not called on failure.
 */
package com.calranor.orion.monetisationcore.houston;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.transaction.HoustonTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class HoustonValidation implements Runnable {
    private final int THREAD_ID = 4242;
    /**
     * The %s receives the portal, so the portal string becomes a path segment of the URL.
     */
    private final String houstonProdUrl = "https://store.example/partners/%s/";
    private final String houstonDevUrl = "https://sandbox.store.example/partners/%s/";
    private final String houstonUatUrl = "https://preview.store.example/partners/%s/";

    private final String signature;
    private final String originalJson;
    private final String price;
    private final String deviceId;
    private final String publicKey;
    private final MonetisationEvents monetisationEvents;
    private final String portal;

    /**
     * For the amazon portal, publicKey and signature carry the product and user_id values (see
     * buildRequestDataAmazon).
     */
    public HoustonValidation(String signature, String originalJson, String price, String deviceId, String publicKey,
                             MonetisationEvents monetisationEvents, String portal) {
        this.signature = signature;
        this.originalJson = originalJson;
        this.price = price;
        this.deviceId = deviceId;
        this.publicKey = publicKey;
        this.monetisationEvents = monetisationEvents;
        this.portal = portal;
    }

    private String getHoustonUrl() {
        if (Utils.getHoustonEnv() == 1) {
            return houstonDevUrl;
        } else if (Utils.getHoustonEnv() == 2) {
            return houstonUatUrl;
        } else {
            return houstonProdUrl;
        }
    }

    private String buildRequestDataGoogle() {
        // Values are concatenated without URL encoding, so the receipt JSON and signature go into
        // the form body as they are.
        String requestData = "action=transaction&price=" + price + "&publickey=" + publicKey + "&signature=" + signature + "&receipt=" + originalJson + "&deviceid=" + deviceId;
        Utils.Log("[HoustonValidationGoogle] requestData: " + requestData);
        return requestData;
    }

    private String buildRequestDataAmazon() {
        String requestData = "action=transaction3&price=" + price + "&product=" + publicKey + "&user_id=" + signature + "&receipt=" + originalJson + "&device_id=" + deviceId;
        Utils.Log("[HoustonValidationAmazon] requestData: " + requestData);
        return requestData;
    }

    private String buildRequestData() {
        // The match is case-insensitive. A null portal throws here; run catches this and only logs
        // it.
        if (portal.compareToIgnoreCase("amazon") == 0) {
            return buildRequestDataAmazon();
        }
        return buildRequestDataGoogle();
    }

    private HttpURLConnection createConnection() throws Exception {
        String url = String.format(getHoustonUrl(), portal);
        Utils.Log("[HoustonValidation] validation: " + url);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput must be true before getOutputStream is used in run to write the form body.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);

        return conn;
    }

    private JSONObject getJsonResponse(InputStream inputStream) throws Exception {
        InputStream in = new BufferedInputStream(inputStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        Utils.Log("getJsonResponse: " + response.toString());
        // The whole body must be one JSON object; anything else throws, and run then only logs.
        return new JSONObject(response.toString());
    }

    /**
     * Reads only the first element of orders. Keys that are missing leave HoustonTransaction's own
     * defaults in place. expired is true only for the exact string "yes", while autoRenewing must
     * be a JSON boolean.
     */
    private HoustonTransaction createHoustonTransaction(JSONObject jsonResponse) throws Exception {
        HoustonTransaction houstonTransaction = new HoustonTransaction();

        if (jsonResponse.has("orders")) {
            JSONArray ordersArray = jsonResponse.getJSONArray("orders");
            if (ordersArray.length() > 0) {
                JSONObject ordersJSONObject = ordersArray.getJSONObject(0);
                if (ordersJSONObject.has("expires_date")) {
                    houstonTransaction.expiresDate = ordersJSONObject.getString("expires_date");
                }
                if (ordersJSONObject.has("expired")) {
                    houstonTransaction.expired = ordersJSONObject.getString("expired").equals("yes");
                }
                if (ordersJSONObject.has("autoRenewing")) {
                    houstonTransaction.autoRenewing = ordersJSONObject.getBoolean("autoRenewing");
                }
            }
        }

        // renewal_data must be an object if present; otherwise getJSONObject throws and the whole
        // validation ends in the catch path.
        if (jsonResponse.has("renewal_data")) {
            JSONObject renewalDataJSONObject = jsonResponse.getJSONObject("renewal_data");
            if (renewalDataJSONObject.has("status")) {
                houstonTransaction.renewalStatus = renewalDataJSONObject.getString("status");
            }
        }

        return houstonTransaction;
    }

    @Override
    public void run() {
        TrafficStats.setThreadStatsTag(THREAD_ID);

        try {
            HttpURLConnection conn = createConnection();
            conn.connect();
            // The request body is written and closed before any response is read.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(buildRequestData());
            dos.flush();
            dos.close();

            JSONObject response = getJsonResponse(conn.getInputStream());
            // Both code and code_str are required even on success; if either is missing, no
            // callback is sent.
            int errorCode = response.getInt("code");
            String errorMessage = response.getString("code_str");
            HoustonTransaction houstonTransaction = createHoustonTransaction(response);

            // This is read after the body has been consumed; it is null when the server sends no
            // such header.
            houstonTransaction.houstonTransactionId = conn.getHeaderField("ubisoft-transaction-id");

            String jsonTransaction = houstonTransaction.toJson().toString();
            Utils.Log("[HoustonValidation] houstonTransaction: " + jsonTransaction + " errorCode: " + errorCode + " errorMessage: " + errorMessage);
            monetisationEvents.OnValidatePurchaseListener(errorCode, errorMessage, jsonTransaction);

            conn.disconnect();
        } catch (Exception e) {
            // No listener call is made on failure, so the caller never hears about a validation
            // that throws.
            Utils.LogError("[HoustonValidation] Exception: " + e.getMessage());
        }
    }
}
