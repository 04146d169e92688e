/*
 * Shows the two premium offers with their store prices, starts purchases through BillingManager
 * and confirms each purchase with a server before restarting the app. onCreate wires the views and
 * buttons, then setupBilling opens the billing connection. When setup finishes, a product query
 * fills in the price labels and caches the ProductDetails that the buy buttons pass to the
 * purchase flow. A new purchase, or one handed back by the restore button, goes to
 * verifyPurchaseWithBackend. That method posts the device's MAC address, product, token and order
 * id, and on a success reply shows a dialog and then relaunches SplashActivity. An eight-second
 * timer and an empty query result both fall back to fixed price labels and enable the buy buttons.
 */
package com.syvaro.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.syvaro.app.utils.BillingManager;
import com.syvaro.app.utils.MacAddressHelper;
import com.syvaro.app.utils.SecurityCheck;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PremiumActivity extends AppCompatActivity {

    private static final String TAG = "PremiumActivity";

    /**
     * Created in setupBilling, which onCreate calls at its end, so the object exists before any
     * click on this screen is handled; released in onDestroy.
     */
    private BillingManager billingManager;
    private TextView tvYearlyPrice, tvLifetimePrice;
    private Button btnBuyYearly, btnBuyLifetime, btnRestorePurchases, btnRefreshMac;
    private ProgressBar progressBar;

    /**
     * Filled by matching product ids in onProductsQueried; the buy buttons pass these to
     * launchPurchaseFlow, and each stays null if the query returns no entry with its id.
     */
    private ProductDetails yearlyProductDetails;
    private ProductDetails lifetimeProductDetails;
    /**
     * Set to true on the main thread when the product query answers; the eight-second fallback
     * also runs on the main thread and checks it, so it does not overwrite prices the query
     * already set.
     */
    private boolean isBillingResponded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecurityCheck.enforceSecurity(this);
        // Sticky immersive mode lets an edge swipe show the bars only briefly; the LAYOUT flags
        // keep content laid out at full size, so it does not shift when the bars appear.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        setContentView(R.layout.activity_premium);

        tvYearlyPrice = findViewById(R.id.tvYearlyPrice);
        tvLifetimePrice = findViewById(R.id.tvLifetimePrice);
        btnBuyYearly = findViewById(R.id.btnBuyYearly);
        btnBuyLifetime = findViewById(R.id.btnBuyLifetime);
        btnRestorePurchases = findViewById(R.id.btnRestorePurchases);
        btnRefreshMac = findViewById(R.id.btnRefreshMac);
        progressBar = findViewById(R.id.premiumProgressBar);

        // The back view is null-checked because it may be absent from the layout; the other views
        // are used without a check.
        View btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // Disable buttons until products are loaded
        btnBuyYearly.setEnabled(false);
        btnBuyLifetime.setEnabled(false);

        btnBuyYearly.setOnClickListener(v -> {
            billingManager.launchPurchaseFlow(this, yearlyProductDetails);
        });

        btnBuyLifetime.setOnClickListener(v -> {
            billingManager.launchPurchaseFlow(this, lifetimeProductDetails);
        });

        btnRestorePurchases.setOnClickListener(v -> {
            Toast.makeText(this, "Checking past purchases...", Toast.LENGTH_SHORT).show();
            if (billingManager != null) {
                // Restored purchases go through the same server check as new ones: each Purchase
                // handed to this callback is sent to verifyPurchaseWithBackend.
                billingManager.restorePurchases(this::verifyPurchaseWithBackend);
            }
        });

        btnRefreshMac.setOnClickListener(v -> {
            // Restart from the splash screen
            Intent intent = new Intent(PremiumActivity.this, SplashActivity.class);
            startActivity(intent);
            // finishAffinity closes this activity and the ones below it in the task, so the splash
            // screen starts over with no back stack to return to.
            finishAffinity();
        });

        setupBilling();
    }

    private void setupBilling() {
        // Stays visible until either the query callback or the eight-second fallback hides it.
        progressBar.setVisibility(View.VISIBLE);
        
        // Fall back to default prices if billing does not answer in time
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The timer acts only if no query result has arrived; $14.99 and $24.99 are the same
            // defaults used for an empty result, and the cached details stay null in this case.
            if (!isBillingResponded) {
                progressBar.setVisibility(View.GONE);
                tvYearlyPrice.setText("$14.99");
                btnBuyYearly.setEnabled(true);
                tvLifetimePrice.setText("$24.99");
                btnBuyLifetime.setEnabled(true);
            }
        }, 8000);

        // Callbacks that touch views wrap their work in runOnUiThread, so they work whichever
        // thread BillingManager calls them from.
        billingManager = new BillingManager(this, new BillingManager.BillingCallback() {
            @Override
            public void onBillingSetupFinished() {
                // These two ids are the only ones the result loop below recognizes; any other
                // product in the result is ignored.
                List<String> productIds = Arrays.asList("premium_1_year", "premium_lifetime");
                billingManager.queryProducts(productIds);
            }

            @Override
            public void onProductsQueried(List<ProductDetails> productDetailsList) {
                runOnUiThread(() -> {
                    isBillingResponded = true;
                    progressBar.setVisibility(View.GONE);
                    // A null or empty result is handled like the timeout: both labels get the
                    // defaults, both buttons are enabled, and neither cached ProductDetails is
                    // set.
                    if (productDetailsList == null || productDetailsList.isEmpty()) {
                        tvYearlyPrice.setText("$14.99");
                        btnBuyYearly.setEnabled(true);
                        tvLifetimePrice.setText("$24.99");
                        btnBuyLifetime.setEnabled(true);
                        return;
                    }

                    for (ProductDetails details : productDetailsList) {
                        if (details.getProductId().equals("premium_1_year")) {
                            yearlyProductDetails = details;
                            
                            // Extract actual price from details if possible for dynamic update
                            if (details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
                                // Uses the first pricing phase of the first subscription offer as
                                // the shown price, keeping the store's own currency formatting.
                                String formattedPrice = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                tvYearlyPrice.setText(formattedPrice);
                                btnBuyYearly.setEnabled(true);
                            } else {
                                tvYearlyPrice.setText("$14.99");
                                btnBuyYearly.setEnabled(true);
                            }
                        } else if (details.getProductId().equals("premium_lifetime")) {
                            lifetimeProductDetails = details;
                            
                            // A one-time product carries its price in
                            // getOneTimePurchaseOfferDetails rather than in subscription offers,
                            // so the lifetime branch reads it from there.
                            if (details.getOneTimePurchaseOfferDetails() != null) {
                                String formattedPrice = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                tvLifetimePrice.setText(formattedPrice);
                                btnBuyLifetime.setEnabled(true);
                            } else {
                                tvLifetimePrice.setText("$24.99");
                                btnBuyLifetime.setEnabled(true);
                            }
                        }
                    }
                });
            }

            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                // Both this path and the restore button lead to verifyPurchaseWithBackend.
                verifyPurchaseWithBackend(purchase);
            }

            @Override
            public void onPurchaseFailure(String message) {
                runOnUiThread(() -> Toast.makeText(PremiumActivity.this, message, Toast.LENGTH_LONG).show());
            }
        });
        // The connection starts only after the callback is registered; onBillingSetupFinished then
        // triggers the product query.
        billingManager.startConnection();
    }

    /**
     * Reads four values from the purchase and device, posts them as a form to the URL from
     * SecurityCheck, and runs the request asynchronously. A bad URL, a network failure, a non-2xx
     * reply, JSON it cannot parse and a success:false reply each hide the progress bar and show a
     * toast. success:true shows the VIP dialog, then restarts the app.
     */
    private void verifyPurchaseWithBackend(Purchase purchase) {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Verifying purchase with server...", Toast.LENGTH_SHORT).show();
        });

        String macAddress = MacAddressHelper.getMacAddress(this);
        String purchaseToken = purchase.getPurchaseToken();
        // get(0) requires the purchase to list at least one product; only that first product id is
        // sent.
        String productId = purchase.getProducts().get(0);
        String orderId = purchase.getOrderId();

        // A new client is built for each verification, with the SecurityCheck interceptor applied
        // to the request it sends.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(SecurityCheck.getHandshakeInterceptor())
                .build();

        // A missing order id is sent as an empty string rather than omitted, so the form always
        // carries all four fields.
        FormBody formBody = new FormBody.Builder()
                .add("mac_address", macAddress)
                .add("product_id", productId)
                .add("purchase_token", purchaseToken)
                .add("order_id", orderId != null ? orderId : "")
                .build();

        Request request;
        try {
            request = new Request.Builder()
                    .url(SecurityCheck.getVerifyPurchaseUrl())
                    .post(formBody)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
                    .addHeader("Accept", "application/json")
                    .build();
        } catch (Exception e) {
            // An unusable verify URL fails like a lost connection.
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PremiumActivity.this, "Network Error: Could not verify purchase.", Toast.LENGTH_LONG).show();
            });
            return;
        }

        // enqueue runs the call on OkHttp's threads, so each callback switches back to the main
        // thread before it touches views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(PremiumActivity.this, "Network Error: Could not verify purchase.", Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    // string() reads the whole body at once, and a response body can be read only
                    // once.
                    String responseData = response.body().string();
                    try {
                        org.json.JSONObject json = new org.json.JSONObject(responseData);
                        // getBoolean throws when "success" is missing or is not a boolean, and the
                        // catch below turns that into "Invalid response from server."; message is
                        // optional and defaults to empty.
                        boolean success = json.getBoolean("success");
                        String message = json.optString("message", "");

                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            if (success) {
                                // Show VIP success dialog
                                android.app.Dialog vipDialog = new android.app.Dialog(PremiumActivity.this);
                                vipDialog.setContentView(R.layout.dialog_vip_success);
                                if (vipDialog.getWindow() != null) {
                                    vipDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                }
                                // Not cancelable, so the user cannot close it before the timed
                                // restart.
                                vipDialog.setCancelable(false);
                                vipDialog.show();

                                // Auto-dismiss after 3.5 seconds
                                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                    // Skips the dismiss and restart if the activity is already
                                    // finishing, for example because the user left during the
                                    // 3.5-second wait.
                                    if (!isFinishing()) {
                                        vipDialog.dismiss();
                                        // Restart from the splash screen
                                        android.content.Intent intent = new android.content.Intent(PremiumActivity.this, SplashActivity.class);
                                        startActivity(intent);
                                        finishAffinity();
                                    }
                                }, 3500);
                            } else {
                                Toast.makeText(PremiumActivity.this, "Verification failed: " + message, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(PremiumActivity.this, "Invalid response from server.", Toast.LENGTH_LONG).show();
                        });
                    }
                } else {
                    // Any non-2xx status, or a 2xx with no body, ends here; for example, a 500
                    // reply shows "Server Error. Code: 500".
                    int code = response.code();
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(PremiumActivity.this, "Server Error. Code: " + code, Toast.LENGTH_LONG).show();
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingManager != null) {
            // Closes the billing connection so it does not outlive the screen that opened it.
            billingManager.endConnection();
        }
    }
}
