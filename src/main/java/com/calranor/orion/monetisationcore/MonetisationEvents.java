/*
 * Callback interface through which the Houston clients report each result: every listener takes a
 * code, a message and a data string, and the tests treat code 0 as success.
 */
package com.calranor.orion.monetisationcore;

public interface MonetisationEvents {
    void OnValidatePurchaseListener(int errorCode, String errorMessage, String data);

    void OnHoustonSubscriptionsListener(int errorCode, String errorMessage, String data);

    void OnProductDynamicStoreListener(int errorCode, String errorMessage, String data);

    void OnInitialisedListener(int errorCode, String errorMessage, String data);

    void OnFeedDynamicStoreListener(int errorCode, String errorMessage, String data);
}
