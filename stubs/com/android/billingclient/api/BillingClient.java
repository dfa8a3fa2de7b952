// Stand-in for Play Billing's BillingClient. It answers unpaid: a purchase flow is cancelled by the user
// unless a test's own call to approvePurchase(productId) has approved it. An approved purchase stays owned
// until it is consumed: buying it again answers ITEM_ALREADY_OWNED, and the purchase history lists it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {
    private static final Set<String> APPROVED = Collections.synchronizedSet(new HashSet<>());
    private static final Map<String, Purchase> OWNED = new ConcurrentHashMap<>();
    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Approves the next purchase flow of this product; only a test calls it. */
    public static void approvePurchase(String productId) {
        APPROVED.add(productId);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Setup finishes here within this call, unlike Play Billing, which reports it later once its
     * service connects.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Every requested id gets details here, unlike Play Billing, which returns only products set
     * up for the app.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            list.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    /**
     * The activity is ignored and no purchase screen opens. The listener is answered before this
     * call returns, whereas Play Billing answers only after the user acts on its screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        if (OWNED.containsKey(sku)) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        } else if (APPROVED.remove(sku)) {
            Purchase purchase = newPurchase(sku);
            OWNED.put(sku, purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    private Purchase newPurchase(String sku) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : OWNED.values()) {
            records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
        }
        historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        boolean owned = OWNED.values().removeIf(purchase -> purchase.getPurchaseToken().equals(token));
        consumeListener.onConsumeResponse(new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token);
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
