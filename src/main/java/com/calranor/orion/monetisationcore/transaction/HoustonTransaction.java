/*
 * A mutable holder for one validated transaction, which toJson turns into a JSON object with one
 * key per field, each under the field's own name.
 */
package com.calranor.orion.monetisationcore.transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonTransaction {
    public String houstonTransactionId;
    public String expiresDate;
    public boolean expired;
    public boolean autoRenewing;
    public String renewalStatus;

    /**
     * A null string field leaves its key out, because org.json's put with a null value removes the
     * mapping.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("houstonTransactionId", houstonTransactionId);
        json.put("expiresDate", expiresDate);
        json.put("expired", expired);
        json.put("autoRenewing", autoRenewing);
        json.put("renewalStatus", renewalStatus);
        return json;
    }
}
