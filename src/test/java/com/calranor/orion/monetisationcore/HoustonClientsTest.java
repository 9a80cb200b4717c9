/*
 * Robolectric tests run the Houston validation, subscription and dynamic store clients against
 * HoustonStandIn and check which MonetisationEvents listener each client fires, and with what
 * code, message and data. Each client runs to completion on a thread of its own before the next
 * one starts, so the recorded calls come in a fixed order. The HoustonStandIn instance is shared
 * across the whole JVM, so host checks look at the last entry or at the entries after a saved
 * index. Utils keeps the environment in a static field, so it is reset to production after every
 * test.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore.RequestType;
import com.calranor.orion.monetisationcore.houston.HoustonSubscription;
import com.calranor.orion.monetisationcore.houston.HoustonValidation;

import houston.HoustonStandIn;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HoustonClientsTest {
    /** A caller's MonetisationEvents: records each call as {listener, code, message, data}. */
    static class RecordingEvents implements MonetisationEvents {
        /**
         * Element 1 is a boxed Integer, so assertEquals(0, call[1]) compares it as an Integer. The
         * list is a plain ArrayList, and the join in runOnThread makes the client thread's writes
         * visible to the test thread.
         */
        final List<Object[]> calls = new ArrayList<>();

        public void OnValidatePurchaseListener(int errorCode, String errorMessage, String data) {
            calls.add(new Object[]{"validate", errorCode, errorMessage, data});
        }

        public void OnHoustonSubscriptionsListener(int errorCode, String errorMessage, String data) {
            calls.add(new Object[]{"subscriptions", errorCode, errorMessage, data});
        }

        public void OnProductDynamicStoreListener(int errorCode, String errorMessage, String data) {
            calls.add(new Object[]{"packs", errorCode, errorMessage, data});
        }

        public void OnInitialisedListener(int errorCode, String errorMessage, String data) {
            calls.add(new Object[]{"initialised", errorCode, errorMessage, data});
        }

        public void OnFeedDynamicStoreListener(int errorCode, String errorMessage, String data) {
            calls.add(new Object[]{"feed", errorCode, errorMessage, data});
        }

        /**
         * Fails unless exactly one listener call was recorded, so a client that fires twice or not
         * at all fails here.
         */
        Object[] only() {
            assertEquals(1, calls.size());
            return calls.get(0);
        }
    }

    private HoustonStandIn houston;
    private final RecordingEvents events = new RecordingEvents();

    /** As a caller does: the client runs on a thread of its own. */
    static void runOnThread(Runnable client) throws InterruptedException {
        Thread thread = new Thread(client);
        thread.start();
        thread.join();
    }

    @Before
    public void startHouston() throws Exception {
        // start hands back the same instance on every call, so its host log, store entries and
        // paid receipts carry over from earlier tests.
        houston = HoustonStandIn.start();
    }

    @After
    public void productionAgain() {
        // Without this reset, sandboxAndPreviewReachTheirHosts would leave the environment at 2,
        // and later tests would go to the preview host.
        Utils.setHoustonEnv(0);
    }

    @Test
    public void paidGoogleReceiptGivesTheTransaction() throws Exception {
        // The expiry is 86400 seconds ahead, so HoustonStandIn finds it not expired, and with
        // autoRenewing true it answers the status "renewing".
        Instant expires = Instant.now().plusSeconds(86400);
        houston.markPaid("{\"orderId\":\"GPA.1\"}", expires, true);
        // The second argument equals the receipt passed to markPaid. The test passes only if that
        // value reaches HoustonStandIn as the receipt form field, which is the key it looks paid
        // receipts up by.
        runOnThread(new HoustonValidation("sig", "{\"orderId\":\"GPA.1\"}", "0.99", "dev-1", "pk", events, "google"));

        Object[] call = events.only();
        assertEquals("validate", call[0]);
        assertEquals(0, call[1]);
        // The data holds the keys that HoustonTransaction.toJson writes.
        JSONObject transaction = new JSONObject((String) call[3]);
        // HoustonStandIn sends "HT-" followed by a counter shared by all requests, so only the
        // prefix is stable.
        assertTrue(transaction.getString("houstonTransactionId").startsWith("HT-"));
        assertEquals(expires.toString(), transaction.getString("expiresDate"));
        assertEquals(false, transaction.getBoolean("expired"));
        assertEquals(true, transaction.getBoolean("autoRenewing"));
        assertEquals("renewing", transaction.getString("renewalStatus"));
        // With the environment at 0, the last recorded host must be the production host.
        assertEquals("store.example", houston.requestedHosts().get(houston.requestedHosts().size() - 1));
    }

    @Test
    public void unpaidAmazonReceiptGivesTheBackEndsCode() throws Exception {
        // Nothing marked this receipt paid. For the amazon portal, HoustonStandIn first checks for
        // action transaction3 and the fields user_id and device_id, and a failure there would give
        // 1002 or 1000. Getting 1001 therefore shows that the request was well formed and that the
        // back end's code and message reached the listener unchanged.
        runOnThread(new HoustonValidation("user-1", "amazon-receipt", "1.99", "dev-2", "com.game.gems", events, "amazon"));

        Object[] call = events.only();
        assertEquals("validate", call[0]);
        assertEquals(1001, call[1]);
        assertEquals("receipt not paid", call[2]);
    }

    @Test
    public void subscriptionsOfADevice() throws Exception {
        // Subscriptions are keyed by device, product and portal, so the client must send dev-3, 7
        // and google.
        houston.addSubscription("dev-3", 7, "google", "vip");
        runOnThread(new HoustonSubscription("dev-3", 7, "google", events));

        Object[] call = events.only();
        assertEquals("subscriptions", call[0]);
        assertEquals(0, call[1]);
        assertEquals("vip", new org.json.JSONArray((String) call[3]).getJSONObject(0).getString("sku"));
    }

    @Test
    public void packsInitialisationAndFeedReachTheirListeners() throws Exception {
        // packs.php serves both Packs and Initialisation, and "store/v2/" serves Feed. Each entry
        // is keyed by product, portal and language.
        houston.putStoreEntry("store/v2/packs.php", 8, "google", "fr", "{\"packs\":[\"gold\"]}");
        houston.putStoreEntry("store/v2/", 8, "google", "fr", "{\"feed\":[\"news\"]}");
        runOnThread(new HoustonDynamicStore(8, "google", "fr", events, RequestType.Packs));
        runOnThread(new HoustonDynamicStore(8, "google", "fr", events, RequestType.Initialisation));
        runOnThread(new HoustonDynamicStore(8, "google", "fr", events, RequestType.Feed));

        assertEquals(3, events.calls.size());
        // Success gives code 0, an empty message rather than null, and the body exactly as served.
        assertEquals(List.of("packs", 0, "", "{\"packs\":[\"gold\"]}"), List.of(events.calls.get(0)));
        // Initialisation reads the same packs entry but reports it through OnInitialisedListener.
        assertEquals(List.of("initialised", 0, "", "{\"packs\":[\"gold\"]}"), List.of(events.calls.get(1)));
        assertEquals(List.of("feed", 0, "", "{\"feed\":[\"news\"]}"), List.of(events.calls.get(2)));
    }

    @Test
    public void sandboxAndPreviewReachTheirHosts() throws Exception {
        // The entry is stored under "en" while the feed client gets a null language, so the zero
        // codes checked at the end require the request to arrive with language en.
        houston.putStoreEntry("store/v2/", 9, "google", "en", "{}");
        houston.markPaid("env-receipt", Instant.now().plusSeconds(60), false);
        String[] hosts = {null, "sandbox.store.example", "preview.store.example"};
        for (int env = 1; env <= 2; env++) {
            Utils.setHoustonEnv(env);
            // The host log keeps entries from earlier tests, so only the entries added after this
            // index are compared.
            int before = houston.requestedHosts().size();
            runOnThread(new HoustonDynamicStore(9, "google", null, events, RequestType.Feed));
            // No subscription exists for dev-4, and HoustonStandIn answers an empty array with
            // HTTP 200, which must still give code 0.
            runOnThread(new HoustonSubscription("dev-4", 9, "google", events));
            runOnThread(new HoustonValidation("s", "env-receipt", "1", "dev-4", "pk", events, "google"));
            List<String> requested = houston.requestedHosts();
            // Each of the three clients must send exactly one request, to the host of the current
            // environment.
            assertEquals(List.of(hosts[env], hosts[env], hosts[env]), requested.subList(before, requested.size()));
        }
        for (Object[] call : events.calls) {
            assertEquals(0, call[1]);
        }
    }

    @Test
    public void failedRequestsReachTheirListenersWithoutData() throws Exception {
        for (RequestType type : List.of(RequestType.Packs, RequestType.Initialisation, RequestType.Feed)) {
            // Product 404 has no store entry, so HoustonStandIn answers HTTP 404.
            runOnThread(new HoustonDynamicStore(404, "google", "en", events, type));
        }
        // An empty device id makes HoustonStandIn answer HTTP 400.
        runOnThread(new HoustonSubscription("", 7, "google", events));

        assertEquals(4, events.calls.size());
        assertEquals(List.of("packs", "initialised", "feed", "subscriptions"),
                events.calls.stream().map(call -> call[0]).collect(Collectors.toList()));
        for (Object[] call : events.calls) {
            assertNotEquals(0, call[1]);
            // On failure the data is an empty string, never null.
            assertEquals("", call[3]);
        }
    }
}
