/*
 * Sends one encrypted form POST to a partner endpoint and reports the result through
 * callbackEvent. run first checks the game key and hasValidData. It then takes one GMT timestamp,
 * AES-CTR encrypts buildRequestJson under a key made by XORing the game key with that timestamp,
 * and posts the iv and data fields with the same timestamp in the Date header. The hooks
 * buildRequestJson, callbackEvent and hasValidData only log errors here and are meant to be
 * overridden. Every path after validation ends in exactly one callbackEvent: a success body, a
 * server error body, an HTTP failure, or an exception.
 */
package com.calranor.orion.monetisationcore.codashop;

import android.net.TrafficStats;
import android.util.Base64;

import com.calranor.orion.monetisationcore.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonCodashop implements Runnable {
    protected static final String ACTION_SIMULATE_PURCHASE = "simulatePurchase";
    protected static final String ACTION_TRANSACTIONS = "transactions";
    protected static final String ACTION_CONSUME = "consume";

    /**
     * Tag given to TrafficStats so that socket traffic from the thread running this request is
     * counted under its own id.
     */
    private final int THREAD_ID = 4246;
    private final String houstonProdUrl = "https://store.example/partners/codashop/?action=%s";
    private final String houstonDevUrl = "https://sandbox.store.example/partners/codashop/?action=%s";

    /**
     * Substituted into the "?action=%s" part of the URL; the protected ACTION_ constants are the
     * values used with it.
     */
    private final String action;
    private final String gameKey;

    public HoustonCodashop(String action, String gameKey) {
        this.action = action;
        this.gameKey = gameKey;
    }

    private String getHoustonUrl() {
        // Only environment 1 selects the sandbox URL; every other value, 2 included, goes to
        // production here.
        return (Utils.getHoustonEnv() == 1) ? houstonDevUrl : houstonProdUrl;
    }

    /**
     * Subclass hook: the default-charset bytes of this string are the plaintext that
     * getDataEncrypted encrypts.
     */
    protected String buildRequestJson() throws Exception {
        Utils.LogError("[HoustonCodashop] Method buildRequestJson not implemented");
        return "";
    }
    /**
     * Receives every outcome from run: 0 with the body on success, the server's code on an error
     * body, the HTTP status on non-200, -999 for invalid data and -998 for exceptions.
     */
    protected void callbackEvent(int errorCode, String errorMessage, String data) {
        Utils.LogError("[HoustonCodashop] Method callbackEvent not implemented");
    }
    protected boolean hasValidData() {
        // run calls this before any network work; a false result leads to callback -999 and no
        // request is sent.
        Utils.LogError("[HoustonCodashop] Method hasValidData not implemented");
        return false;
    }

    private String buildRequestData(String date) throws Exception {
        byte[] iv = getIV();
        byte[] dataEncrypted = getDataEncrypted(iv, date);

        // Base64.DEFAULT output can contain '+', '/', '=' and line breaks, so both values are
        // URL-encoded before they are placed in the form body.
        String urlDataEncrypted = Base64.encodeToString(dataEncrypted, Base64.DEFAULT);
        urlDataEncrypted = URLEncoder.encode(urlDataEncrypted, "UTF-8");

        String ivBase64url = Base64.encodeToString(iv, Base64.DEFAULT);
        ivBase64url = URLEncoder.encode(ivBase64url, "UTF-8");

        return String.format("iv=%s&data=%s", ivBase64url, urlDataEncrypted);
    }

    private String getKeyXorDate(String date) {
        StringBuilder keyXordDate = new StringBuilder();
        for (int i = 0; i < this.gameKey.length(); i++) {
            // Each key character is XORed with the date character at the same index, cycling
            // through the date with a modulo. For example, key "AB" against a date starting "Su"
            // gives 'A'^'S' = 0x12 and 'B'^'u' = 0x37. The result has the same length as the game
            // key.
            int value = this.gameKey.charAt(i) ^ date.charAt(i % date.length());
            keyXordDate.append((char) value);
        }
        return keyXordDate.toString();
    }

    // 12 random bytes followed by a zeroed 4-byte block counter for CTR mode
    private byte[] getIV() {
        SecureRandom random = new SecureRandom();
        byte bytes[] = new byte[12];
        random.nextBytes(bytes);
        // A new array is zero-filled, so after copying 12 random bytes the last 4 bytes stay zero
        // and serve as the starting counter.
        byte[] iv = new byte[16];
        System.arraycopy(bytes, 0, iv, 0, 12);
        return iv;
    }

    private byte[] getDataEncrypted(byte[] iv, String date) throws Exception {
        // SecretKeySpec for AES needs a 16, 24 or 32 byte key, so the game key's length decides
        // the key size. Any other length makes cipher.init throw, which run reports as -998.
        final SecretKeySpec secretKeySpec = new SecretKeySpec(getKeyXorDate(date).getBytes(), "AES");
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        // CTR without padding produces ciphertext exactly as long as the plaintext.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

        return cipher.doFinal(buildRequestJson().getBytes());
    }

    private HttpURLConnection createConnection(String date) throws Exception {
        String url = String.format(getHoustonUrl(), this.action);
        Utils.Log("[HoustonCodashop] url: " + url);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The Date header repeats the timestamp that was mixed into the key, so the receiver gets
        // the same value that was used for encryption.
        conn.setRequestProperty("Date", date);
        // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        return conn;
    }

    private String getDateTimeRFC7231() {
        Calendar cal = Calendar.getInstance();
        // Locale.US keeps day and month names in English, and the GMT zone makes 'z' print "GMT",
        // giving the fixed HTTP-date layout.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(cal.getTime());
    }

    private String getJsonResponse(InputStream inputStream) throws Exception {
        InputStream in = new BufferedInputStream(inputStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder response = new StringBuilder();
        String line;
        // readLine strips line terminators, so a multi-line body is joined into one string with no
        // separators.
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        return response.toString();
    }

    @Override
    public void run() {
        TrafficStats.setThreadStatsTag(THREAD_ID);

        // A missing key only logs; unlike the other failures, no callbackEvent fires.
        if (this.gameKey == null || this.gameKey.trim().isEmpty()) {
            Utils.LogError("[HoustonCodashop] Invalid or missing 'gameKey'.");
            return;
        }

        if (!hasValidData()) {
            callbackEvent(-999, "Invalid Request Data. Double check all parameters.", "");
            return;
        }

        try {
            // Build RequestData
            String date = getDateTimeRFC7231();
            Utils.Log("[HoustonCodashop] date: " + date);

            String data = buildRequestData(date);
            Utils.Log("[HoustonCodashop] data: " + data);

            // Create Connection
            HttpURLConnection conn = createConnection(date);
            conn.connect();

            // Write Request Data
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(data);
            dos.flush();
            dos.close();

            // Get Response
            int responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();

            // Only a 200 body is read. A 200 whose JSON has both code and code_str is treated as
            // an error; any other status goes to processServerError.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String jsonResponse = getJsonResponse(conn.getInputStream());

                if (hasErrorResponse(jsonResponse)) {
                    processErrorResponse(jsonResponse);
                } else {
                    processSuccessResponse(jsonResponse);
                }
            } else {
                processServerError(responseCode, responseMessage);
            }

            // Not reached when an exception is thrown, so the catch path leaves the connection
            // undisconnected.
            conn.disconnect();
        } catch (Exception e) {
            Utils.LogError("[HoustonCodashop] Exception: " + e.getMessage());
            // Every exception becomes code -998, including a JSON failure inside
            // processErrorResponse.
            processServerError(-998, e.getMessage());
        }
    }

    /**
     * Both keys must be present to count as an error. Non-JSON bodies count as success and are
     * passed on raw.
     */
    private boolean hasErrorResponse(String jsonResponse){
        try {
            JSONObject root = new JSONObject(jsonResponse);
            return root.has("code") && root.has("code_str");
        } catch (JSONException ignored) {}
        return false;
    }

    private void processSuccessResponse(String jsonResponse){
        Utils.Log("[HoustonCodashop] responseSuccess: " + jsonResponse);
        callbackEvent(0, "", jsonResponse);
    }

    private void processErrorResponse(String jsonResponse) throws Exception{
        // A non-integer code makes getInt throw; the exception reaches run and becomes -998. The
        // defaults 0 and "" apply only if the keys are absent.
        JSONObject root = new JSONObject(jsonResponse);
        int errorCode = 0;
        String errorMessage = "";
        if (root.has("code") && root.has("code_str")) {
            errorCode = root.getInt("code");
            errorMessage = root.getString("code_str");
        }
        Utils.LogError("[HoustonCodashop] responseError: " + errorCode + " | " + errorMessage);
        callbackEvent(errorCode, errorMessage, jsonResponse);
    }

    private void processServerError(int responseCode, String responseMessage) {
        Utils.LogError("[HoustonCodashop] responseServerError: " + responseCode + " | " + responseMessage);
        callbackEvent(responseCode, responseMessage, "");
    }
}
