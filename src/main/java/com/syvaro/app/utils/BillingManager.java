/*
 * Wraps a Play Billing client so callers can connect, look up products, start a purchase and
 * restore owned purchases. Results come back through BillingCallback or RestoreCallback. The
 * constructor builds the client and its purchase listener, and startConnection then connects it. A
 * reported setup is the point from which queryProducts, launchPurchaseFlow and restorePurchases
 * can use that same client. Purchases finished through launchPurchaseFlow come back through the
 * listener into handlePurchase, which acknowledges them before reporting success. Setup failure,
 * disconnection and failed lookups are turned into callbacks rather than exceptions.
 */
package com.syvaro.app.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {
    private static final String TAG = "BillingManager";
    private BillingClient billingClient;
    private final Context context;
    /**
     * Receives setup, product, purchase and failure results; every call site checks it for null,
     * so a null callback simply drops them.
     */
    private BillingCallback billingCallback;

    /**
     * Results reach these methods from the billing library's listener callbacks, not as return
     * values, so callers must wait for them rather than read anything right after calling.
     */
    public interface BillingCallback {
        void onBillingSetupFinished();
        void onPurchaseSuccess(Purchase purchase);
        void onPurchaseFailure(String message);
        void onProductsQueried(List<ProductDetails> products);
    }

    public BillingManager(Context context, BillingCallback callback) {
        this.context = context;
        this.billingCallback = callback;
        
        // An OK result with a list sends each purchase through handlePurchase, and a user cancel
        // reports a readable message. Anything else, including OK with a null list, reports the
        // numeric response code.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                if (billingCallback != null) billingCallback.onPurchaseFailure("Purchase canceled by user.");
            } else {
                if (billingCallback != null) billingCallback.onPurchaseFailure("Purchase failed. Error Code: " + billingResult.getResponseCode());
            }
        };
        
        // Lets one-time purchases that are not yet paid reach the listener; handlePurchase only
        // reports PURCHASED ones, so a pending purchase produces no callback here.
        PendingPurchasesParams pendingPurchasesParams =
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .build();
    }

    /**
     * The client must be connected before product lookups, purchases or restores;
     * onBillingSetupFinished is the signal that it is ready.
     */
    public void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    if (billingCallback != null) billingCallback.onBillingSetupFinished();
                } else {
                    Log.e(TAG, "Billing Setup failed: " + billingResult.getDebugMessage());
                    // Report an empty product list on setup failure
                    if (billingCallback != null) billingCallback.onProductsQueried(new ArrayList<>());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is reported like a failed setup, as an empty product list, so
                // a caller waiting on onProductsQueried still gets an answer.
                Log.e(TAG, "Billing Service Disconnected");
                if (billingCallback != null) billingCallback.onProductsQueried(new ArrayList<>());
            }
        });
    }

    /**
     * Each id is looked up both as a subscription and as a one-time product, so one list of ids
     * can mix both kinds without the caller saying which is which.
     */
    public void queryProducts(List<String> productIds) {
        List<QueryProductDetailsParams.Product> subsProductList = new ArrayList<>();
        List<QueryProductDetailsParams.Product> inAppProductList = new ArrayList<>();
        
        for (String productId : productIds) {
            subsProductList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
            inAppProductList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        // Shared by both nested callbacks; subscription details are added first and one-time
        // product details after, so the reported list keeps that order.
        List<ProductDetails> allProductDetails = new ArrayList<>();

        // Query subs first
        QueryProductDetailsParams subsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(subsProductList)
                .build();
        // The in-app query is started only from inside this callback, so the two lookups run one
        // after the other and onProductsQueried fires once, after both.
        billingClient.queryProductDetailsAsync(subsParams, (billingResult, subsProductDetailsResult) -> {
            // A failed or empty subscription lookup adds nothing but does not stop the in-app
            // lookup that follows.
            if (billingResult.getResponseCode() == BillingResponseCode.OK && subsProductDetailsResult != null) {
                if (subsProductDetailsResult.getProductDetailsList() != null) {
                    allProductDetails.addAll(subsProductDetailsResult.getProductDetailsList());
                }
            }
            
            // Now query inapp
            QueryProductDetailsParams inAppParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(inAppProductList)
                    .build();
            billingClient.queryProductDetailsAsync(inAppParams, (billingResult2, inAppProductDetailsResult) -> {
                if (billingResult2.getResponseCode() == BillingResponseCode.OK && inAppProductDetailsResult != null) {
                    if (inAppProductDetailsResult.getProductDetailsList() != null) {
                        allProductDetails.addAll(inAppProductDetailsResult.getProductDetailsList());
                    }
                }
                
                // Reached even when both lookups failed, in which case the list is empty.
                if (billingCallback != null) billingCallback.onProductsQueried(allProductDetails);
            });
        });
    }

    public void launchPurchaseFlow(Activity activity, ProductDetails productDetails) {
        // A null product reports a failure and returns without starting the billing flow.
        if (productDetails == null) {
            if (billingCallback != null) billingCallback.onPurchaseFailure("Testing Mode: Product not created on Google Play Console yet.");
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);

        // Subscriptions are bought through an offer token, and the first offer in the list is
        // used, so which offer is sold follows the order the library returns. One-time products
        // take no token.
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                paramsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
            }
        }
        
        productDetailsParamsList.add(paramsBuilder.build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The purchase result arrives later through the listener set in the constructor, not from
        // this call.
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Only PURCHASED purchases are handled; pending or unspecified states are dropped without any
     * callback.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Play refunds purchases that stay unacknowledged, so these are acknowledged first.
            // Success is reported only once acknowledgement returns OK, and a failed
            // acknowledgement produces no callback.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        if (billingCallback != null) billingCallback.onPurchaseSuccess(purchase);
                    }
                });
            } else {
                if (billingCallback != null) billingCallback.onPurchaseSuccess(purchase);
            }
        }
    }
    
    public void endConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Looks for an owned subscription first and falls back to one-time products only when that
     * query fails or returns nothing. Only the first purchase found is passed on. The not-found
     * message goes to billingCallback, not to the given RestoreCallback.
     */
    public void restorePurchases(RestoreCallback callback) {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            (billingResult, list) -> {
                if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null && !list.isEmpty()) {
                    if (callback != null) callback.onPurchaseRestored(list.get(0));
                } else {
                    // No subscription found, check inapp
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        (billingResult2, list2) -> {
                            if (billingResult2.getResponseCode() == BillingResponseCode.OK && list2 != null && !list2.isEmpty()) {
                                if (callback != null) callback.onPurchaseRestored(list2.get(0));
                            } else {
                                // Reached when neither query returned a purchase, whether none are
                                // owned or a query failed.
                                if (billingCallback != null) billingCallback.onPurchaseFailure("No active purchases found to restore.");
                            }
                        }
                    );
                }
            }
        );
    }

    /**
     * Only restore successes go here; restore failures still go through
     * BillingCallback.onPurchaseFailure.
     */
    public interface RestoreCallback {
        void onPurchaseRestored(Purchase purchase);
    }
}
