/*
 * Builds a purchase record from a JSON payload string by copying amount, currency_code, signature
 * and purchase_info_json when each key is present; an absent key leaves its field null. It returns
 * null when parsing raises JsonSyntaxException or NullPointerException.
 */
package com.caltanix.sdk.payment.googleiab;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class IabPurchaseInfo {
    public String amount;
    public String currencyCode;
    public String purchaseInfoJson;
    public String signature;

    public static IabPurchaseInfo parse(String payloadJsonString) {
        IabPurchaseInfo iabPurchaseInfo;
        try {
            JsonObject payloadJson = JsonParser.parseString(payloadJsonString).getAsJsonObject();
            iabPurchaseInfo = new IabPurchaseInfo();

            if ( payloadJson.has("amount") ) {
                // getAsString also accepts a JSON number, so 4.99 is stored as "4.99".
                iabPurchaseInfo.amount = payloadJson.get("amount").getAsString();
            }
            if ( payloadJson.has("currency_code") ) {
                iabPurchaseInfo.currencyCode = payloadJson.get("currency_code").getAsString();
            }
            if ( payloadJson.has("signature") ) {
                iabPurchaseInfo.signature = payloadJson.get("signature").getAsString();
            }
            if ( payloadJson.has("purchase_info_json") ) {
                iabPurchaseInfo.purchaseInfoJson = payloadJson.get("purchase_info_json").getAsString();
            }
        } catch(JsonSyntaxException | NullPointerException e) {
            return null;
        }
        return iabPurchaseInfo;
    }
}
