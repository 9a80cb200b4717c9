/*
 * Tests drive a subclass of HoustonCodashop that supplies the request JSON, the validity check and
 * the callback, and runs each request on its own thread against HoustonStandIn. They cover a
 * purchase that is listed and then consumed, error answers in the body or the HTTP status, and
 * requests that must send nothing at all. The game key is set on the shared HoustonStandIn before
 * every test.
 */
package com.calranor.orion.monetisationcore.codashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import houston.HoustonStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HoustonCodashopTest {
    /**
     * 32 characters. HoustonStandIn xors the key with the Date header to build its AES key, so a
     * key of another length or content cannot decrypt the request.
     */
    private static final String GAME_KEY = "0123456789abcdef0123456789abcdef";

    /** A caller's subclass: one request of the user's, its answers recorded as {code, message, data}. */
    static class CodashopRequest extends HoustonCodashop {
        /**
         * One entry per callback, in order, each as {code, message, data}.
         */
        final List<Object[]> calls = new ArrayList<>();
        private final JSONObject request;

        CodashopRequest(String action, String gameKey, JSONObject request) {
            super(action, gameKey);
            this.request = request;
        }

        /**
         * Takes the game key as an argument so that the error test can pass a wrong one; the other
         * factories always use GAME_KEY.
         */
        static CodashopRequest simulatePurchase(String gameKey, String user, String sku) throws Exception {
            return new CodashopRequest(ACTION_SIMULATE_PURCHASE, gameKey, new JSONObject().put("user", user).put("sku", sku));
        }

        static CodashopRequest transactions(String user) throws Exception {
            return new CodashopRequest(ACTION_TRANSACTIONS, GAME_KEY, new JSONObject().put("user", user));
        }

        static CodashopRequest consume(String user, String transactionId) throws Exception {
            return new CodashopRequest(ACTION_CONSUME, GAME_KEY,
                    new JSONObject().put("user", user).put("transaction_id", transactionId));
        }

        @Override
        protected String buildRequestJson() {
            return request.toString();
        }

        @Override
        protected boolean hasValidData() {
            return request.has("user");
        }

        @Override
        protected void callbackEvent(int errorCode, String errorMessage, String data) {
            calls.add(new Object[]{errorCode, errorMessage, data});
        }

        /**
         * Runs and joins like runOnThread in HoustonClientsTest, and also requires exactly one
         * callback.
         */
        Object[] runOnce() throws InterruptedException {
            Thread thread = new Thread(this);
            thread.start();
            thread.join();
            assertEquals(1, calls.size());
            return calls.get(0);
        }
    }

    private HoustonStandIn houston;

    @Before
    public void startHouston() throws Exception {
        houston = HoustonStandIn.start();
        // The instance is shared, so the key HoustonStandIn decrypts with is set again before
        // every test.
        houston.setGameKey(GAME_KEY);
    }

    @Test
    public void simulatedPurchaseIsListedThenConsumed() throws Exception {
        Object[] purchase = CodashopRequest.simulatePurchase(GAME_KEY, "player-1", "gems_100").runOnce();
        assertEquals(0, purchase[0]);
        // The id takes the form "CS-" followed by the shared counter, so it is read from the
        // answer and never hard-coded.
        String transactionId = new JSONObject((String) purchase[2]).getString("transaction_id");

        Object[] listed = CodashopRequest.transactions("player-1").runOnce();
        assertEquals(0, listed[0]);
        // player-1 is used only in this test, so the first open transaction is the purchase just
        // made.
        JSONObject transaction = new JSONObject((String) listed[2]).getJSONArray("transactions").getJSONObject(0);
        assertEquals(transactionId, transaction.getString("transaction_id"));
        assertEquals("gems_100", transaction.getString("sku"));

        Object[] consumed = CodashopRequest.consume("player-1", transactionId).runOnce();
        // A successful consume gives code 0, an empty message and {"consumed": id}.
        assertEquals(List.of(0, "", "{\"consumed\":\"" + transactionId + "\"}"), List.of(consumed));
        // HoustonStandIn leaves consumed ids out, so the list is now empty.
        assertEquals("{\"transactions\":[]}", CodashopRequest.transactions("player-1").runOnce()[2]);
        assertEquals("store.example", houston.requestedHosts().get(houston.requestedHosts().size() - 1));
    }

    @Test
    public void errorBodiesAndServerErrorsReachTheCallback() throws Exception {
        // With the wrong key, decryption fails and HoustonStandIn answers HTTP 200 with code 2001
        // in the body. The test expects the code and code_str taken from the body, with the whole
        // body passed as data.
        Object[] wrongKey = CodashopRequest.simulatePurchase("fedcba9876543210", "player-2", "gems").runOnce();
        assertEquals(2001, wrongKey[0]);
        assertEquals("request does not decrypt", wrongKey[1]);
        assertTrue(((String) wrongKey[2]).contains("\"code\":2001"));

        Object[] unknownAction = new CodashopRequest("refund", GAME_KEY, new JSONObject().put("user", "p")).runOnce();
        // An unknown action gets HTTP 400. Here the expected code is the HTTP status, the message
        // is its reason phrase, and the data is empty.
        assertEquals(List.of(400, "Bad Request", ""), List.of(unknownAction));
    }

    @Test
    public void invalidDataOrBlankKeySendsNothing() throws Exception {
        int before = houston.requestedHosts().size();
        CodashopRequest invalid = new CodashopRequest(CodashopRequest.ACTION_TRANSACTIONS, GAME_KEY, new JSONObject());
        // hasValidData is false, so the callback gets -999 and no request is counted.
        assertEquals(-999, invalid.runOnce()[0]);

        CodashopRequest blankKey = CodashopRequest.simulatePurchase(" ", "player-3", "gems");
        // run is called directly on the test thread; a whitespace-only key must produce neither a
        // callback nor a request.
        blankKey.run();
        assertTrue(blankKey.calls.isEmpty());
        assertEquals(before, houston.requestedHosts().size());
    }
}
