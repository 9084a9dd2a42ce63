/*
 * Stand-in for the Play Store's billing service, which can't be had here. It answers as the store
 * does for a user who has not paid: the item's details with a price, a buy intent, and no owned
 * items. Only markOwned(), which a test calls itself, makes the item owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final ArrayList<String> owned = new ArrayList<String>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    public void markOwned(String sku) {
        owned.add(sku);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            try {
                // Every SKU gets the fixed price $1.99 and no title or description, unlike the
                // store, which returns each item's own listing.
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price", "$1.99").toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        if (owned.contains(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return result;
        }
        Intent purchase = new Intent(ACTION_PURCHASE).putExtra("sku", sku);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
                PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // Only the SKU list comes back, without the INAPP_PURCHASE_DATA_LIST and signature list
        // the real service sends; type and continuationToken are ignored.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
        return result;
    }
}
