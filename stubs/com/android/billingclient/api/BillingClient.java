/*
 * Stand-in for Google Play Billing's BillingClient, a billing service that is not rebuilt here.
 * The store answers unpaid: it owns nothing and a billing flow ends in the user's cancel, unless a
 * test's own call puts a purchase in next. Its product details are what a test or the example
 * stocks. Every result arrives at once through the listener the caller passes in.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import billing.AcknowledgeRequest;
import billing.ConsumeRequest;
import billing.PurchaseQuery;
import billing.PurchaseUpdatesListener;
import billing.SetupListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    /** Product details the store offers, by SKU. */
    public static final Map<String, SkuDetails> STOCK = new HashMap<>();
    /** Purchases the user owns. */
    public static final List<Purchase> OWNED = new ArrayList<>();
    /** The purchase the next billing flow hands back; with none the flow is cancelled. */
    public static Purchase next;

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    public interface SkuDetailsListener {
        void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }

    public interface PurchasesListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface AcknowledgeListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    public interface ConsumeListener {
        void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    }

    public static class Builder {
        private PurchaseUpdatesListener listener;

        /** Enables pending purchases. */
        public Builder b() {
            return this;
        }

        public Builder d(PurchaseUpdatesListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without any check, whereas the library's build throws when pending purchases were
         * not enabled or no listener was set.
         */
        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    private final PurchaseUpdatesListener listener;
    private boolean ready;

    private BillingClient(PurchaseUpdatesListener listener) {
        this.listener = listener;
    }

    public static Builder f(Context context) {
        return new Builder();
    }

    /** Whether the client is connected. */
    public boolean d() {
        return ready;
    }

    /** Connects. */
    public void i(SetupListener setupListener) {
        // Always succeeds, and onDisconnected is never called, unlike the library, whose
        // connection can fail or drop.
        ready = true;
        setupListener.onBillingSetupFinished(new BillingResult(OK, ""));
    }

    /** Ends the connection. */
    public void c() {
        ready = false;
    }

    /** Queries product details. */
    public void h(SkuDetailsParams params, SkuDetailsListener detailsListener) {
        // Answers even when not connected; the library reports SERVICE_DISCONNECTED then.
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (STOCK.containsKey(sku)) {
                found.add(STOCK.get(sku));
            }
        }
        detailsListener.onSkuDetailsResponse(new BillingResult(OK, ""), found);
    }

    /** Queries owned purchases. */
    public void g(PurchaseQuery query, PurchasesListener purchasesListener) {
        purchasesListener.onQueryPurchasesResponse(new BillingResult(OK, ""), new ArrayList<>(OWNED));
    }

    /** Launches the billing flow; its outcome goes to the client's PurchaseUpdatesListener. */
    public BillingResult e(Activity activity, BillingFlowParams params) {
        // Ignores the product in params, and an already owned product is added again instead of
        // failing with ITEM_ALREADY_OWNED as in the library.
        Purchase purchase = next;
        next = null;
        if (purchase == null) {
            listener.onPurchasesUpdated(new BillingResult(USER_CANCELED, "User canceled"), null);
        } else {
            OWNED.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(OK, ""), Collections.singletonList(purchase));
        }
        return new BillingResult(OK, "");
    }

    /** Acknowledges an owned purchase. */
    public void a(AcknowledgeRequest request, AcknowledgeListener acknowledgeListener) {
        // The purchase stays unacknowledged in later queries, whereas the library then reports it
        // acknowledged.
        int code = owned(request.getToken()) != null ? OK : ITEM_NOT_OWNED;
        acknowledgeListener.onAcknowledgePurchaseResponse(new BillingResult(code, ""));
    }

    /** Consumes an owned purchase, so that it can be bought again. */
    public void b(ConsumeRequest request, ConsumeListener consumeListener) {
        Purchase purchase = owned(request.getToken());
        OWNED.remove(purchase);
        int code = purchase != null ? OK : ITEM_NOT_OWNED;
        consumeListener.onConsumeResponse(new BillingResult(code, ""), request.getToken());
    }

    private static Purchase owned(String token) {
        for (Purchase purchase : OWNED) {
            if (purchase.d().equals(token)) {
                return purchase;
            }
        }
        return null;
    }
}
