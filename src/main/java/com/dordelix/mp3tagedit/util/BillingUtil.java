/*
 * Wraps the Play Billing client's callback API in RxJava Singles for in-app products. init must be
 * called first: it builds the client with this object as the purchase listener and starts the
 * connection, and the other methods use that stored client. Both SKU queries turn a non-OK
 * response into a BillingException, while launchBillingFlow returns the client's result directly.
 */
package com.dordelix.mp3tagedit.util;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import io.reactivex.Single;
import io.reactivex.subjects.SingleSubject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingUtil implements PurchasesUpdatedListener {

    /**
     * Set by init; the query and launch methods dereference it, so they rely on init having run.
     */
    private BillingClient billingClient;

    public Single<BillingResult> init(Context context) {
        // A SingleSubject keeps its terminal event, so a subscriber that arrives after setup
        // finishes still receives it.
        SingleSubject<BillingResult> result = SingleSubject.create();
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup response completes the returned Single.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    result.onSuccess(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
        return result;
    }

    /**
     * Queries one in-app SKU and emits a single details entry.
     */
    public Single<SkuDetails> getSkuDetails(String sku) {
        SingleSubject<SkuDetails> result = SingleSubject.create();
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                result.onError(new BillingException(billingResult.getDebugMessage()));
            } else if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                // Unknown SKU: the query succeeds but returns no details
                result.onError(new BillingException(billingResult.getDebugMessage()));
            } else {
                // Only the first entry is emitted; any further entries are dropped.
                result.onSuccess(skuDetailsList.get(0));
            }
        });
        return result;
    }

    /**
     * Varargs overload: all SKUs go into one query, and the whole list is emitted as is.
     */
    public Single<List<SkuDetails>> getSkuDetails(String... skus) {
        SingleSubject<List<SkuDetails>> result = SingleSubject.create();
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(skus))
                .setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                result.onError(new BillingException(billingResult.getDebugMessage()));
            } else {
                result.onSuccess(skuDetailsList);
            }
        });
        return result;
    }

    /**
     * This returns at once; its result tells whether the purchase screen launched, not how the
     * purchase ended.
     */
    public BillingResult launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        return billingClient.launchBillingFlow(activity, params);
    }

    /**
     * Purchase outcomes from launched flows arrive here, because init registers this object as the
     * client's listener.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

    }

    /**
     * Carries the client's debug message from a failed or empty SKU query.
     */
    public static class BillingException extends Exception {

        BillingException(String message) {
            super(message);
        }
    }
}
