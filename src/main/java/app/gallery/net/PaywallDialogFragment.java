/*
 * Builds the upgrade paywall as an AlertDialog whose title, feature list, optional top message,
 * purchase button and restore link depend on whether the AdManager reports the user as upgraded.
 * initPaymentManager fills baseActivity, application and paymentManager from the hosting activity,
 * and onCreateDialog reads all three. When the user is not upgraded, the buy button builds
 * ProductDetailsParams and BillingFlowParams for the one-time product named by the
 * PAYMENTS.Once.ProductID setting. It then runs the billing client's launch checks inline, ending
 * either in a failing BillingResult or in starting ProxyBillingActivity with the returned
 * BUY_INTENT. The outcome is logged, and failing codes relabel the button. onDismiss sets the
 * dismissed flag and passes the event on to the activity.
 */
package app.gallery.net;

import a3.nk0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.o_2;
import com.android.billingclient.api.p_2;
import com.android.billingclient.api.z_2;
import com.zalvonex.main.BaseActivity;
import com.zalvonex.main.MainApplication;
import com.zalvonex.quotes.R;

import g3.d4_2;
import g3.u_2;
import g3.y3_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Paywall UI as Modal Dialog */
public class PaywallDialogFragment extends DialogFragment {

    /**
     * Set by initPaymentManager from getActivity(); its banner title, when non-null, replaces the
     * default feature list.
     */
    public BaseActivity baseActivity;
    public MainApplication application;
    /**
     * Assigned only when application.adManager is non-null, so a manager set by an earlier
     * initPaymentManager call is kept if adManager is later null.
     */
    public AdManager paymentManager; // Can be null
    /**
     * Read and cleared in onCreateDialog, so a key produces its top message on only the next
     * dialog build.
     */
    public String pendingMessageKey = ""; // Can be null

    /**
     * Set to true only by onDismiss; nothing in this class sets it back to false.
     */
    public boolean dismissed = false;

    /**
     * initPaymentManager runs here and again at the start of onCreateDialog, so the fields are set whichever
     * runs first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initPaymentManager();
    }

    /**
     * Builds a new AlertDialog on each call and wires every control from the current
     * paymentManager, application and pendingMessageKey.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        initPaymentManager();

        // Compose dialog layout
        final AlertDialog dialog= new AlertDialog.Builder(requireContext()).create();
        // Clears any message so that only the custom view passed to setView at the end supplies
        // the dialog's content.
        dialog.setMessage(null);

        // Inflate layout to start with
        LayoutInflater inflater = getLayoutInflater();
        View view=inflater.inflate(R.layout.paywall_fragment,null);
        // This child, not the inflated root, is what setView receives at the end; the other
        // controls are found through the root.
        View layout=view.findViewById(R.id.paywall_fragment_main);

        // Dialog close button
        ImageView button=(ImageView)view.findViewById(R.id.button_close);
        button.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Dismissing the dialog reaches the fragment's onDismiss below, which sets
                    // dismissed and notifies the activity.
                    dialog.dismiss();
                }
            }
        );

        TextView topText= view.findViewById(R.id.paywall_top_message);

        // ==== Up top logic
        TextView titleText= view.findViewById(R.id.paywall_title);
        // When not upgraded, the title keeps the text from the layout; the upgraded branch below
        // sets the same text again.
        if (paymentManager != null && paymentManager.isUpgraded()) {
            titleText.setText("Pro Upgrade Done");
        }

        // ==== Body logic
        TextView bodyText= view.findViewById(R.id.paywall_body);
        // Html.fromHtml turns each <br/> into a line break and treats the \n as plain whitespace.
        // If the NAME setting were "Quotes", the first line would read "☆ UNLIMITED Quotes"; a
        // null setting is concatenated as the text "null".
        String defaultText=
                "☆ UNLIMITED " +  application.getSetting("NAME") + " <br/>\n" +
                "☆ UNLIMITED Saves & Shares<br/>\n" +
                "☆ Curated Topics<br/>\n" +
                "☆ Ad-free";
        Spanned defaultTextFinal = Html.fromHtml(defaultText);
        String banner= baseActivity.getBannerTitle();
        // A non-null banner replaces the whole default list and is also parsed as HTML.
        if(banner!=null)
        { defaultTextFinal=Html.fromHtml(banner); }
        bodyText.setText(defaultTextFinal);

        // ==== Top message (if defined)
        String message= "";

        if (pendingMessageKey != null && pendingMessageKey != "" ) {
            String key= pendingMessageKey;
            // The key is cleared before the branches run, so even a key with no top message, such
            // as CategoryLimit, is used up by this build.
            pendingMessageKey= "";

            if (key == "GallerySwipe") {
                message = "<- Swipe to Browse ->";
            } else if (key == "Throttle") {
                // Example: a limit of 5 gives "Saves & Shares" on one line and "5 Daily Limit
                // Reached" on the next.
                int keepImageLimit= application.getIntSetting("FEATURE.KeepImageLimit");
                message = "Saves & Shares\n" + keepImageLimit + " Daily Limit Reached";
            } else if (key == "Ads") {
                message = "No More Ads!";
            } else if (key == "UpgradeDone") {
                message = "Thank you for upgrading!";
            } else if (key == "SubscriptionExpired") {
                message = "Subscription Expired";
            } else if (key == "CategoryLimit") {
                // no top message
            } else if (key == "Topics") {
                message = "Unlock Topics!";
            }
        }
        // With an empty message the view is set to GONE, so it takes no space, and its text is
        // cleared so an older message cannot show.
        if ( message != null && message != "") {
            topText.setVisibility(View.VISIBLE);
            topText.setText(message);
        } else {
            topText.setVisibility(View.GONE);
            topText.setText("");
        }

        // Product purchase logic
        final BaseActivity activity=(BaseActivity)getActivity();
        Button purchaseButton= (Button)view.findViewById(R.id.paywall_button_upgrade);

        // In the upgraded case, no product is looked up and the button only dismisses the dialog.
        if (paymentManager != null && paymentManager.isUpgraded()) {
            titleText.setText("Pro Upgrade Done");
            purchaseButton.setText("Done");
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        } else {
            // Look up the one-time unlimited upgrade product
            ProductDetails unlimitedProduct = null;
            // A null setting is treated as empty; in that case a warning is logged, no lookup is
            // made, and selectedProduct stays null.
            String unlimitedProductId = paymentManager.application.getSetting("PAYMENTS.Once.ProductID");
            if (unlimitedProductId == null) {
                unlimitedProductId = "";
            }
            if (unlimitedProductId.equals("")) {
                paymentManager.application.logAction("WARN/Payments/getUnlimited/None/PAYMENTS.Once.ProductID");
            } else {
                unlimitedProduct = paymentManager.getProduct(unlimitedProductId);
            }
            // Final so the click handler can capture it. When it is null, the button label set
            // below reports an upgrade error instead of a price.
            final ProductDetails selectedProduct= unlimitedProduct;

            // Handle click on buy
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies selectedProduct into a and, when selectedProduct.a() is non-null,
                    // that object's d into b; the two y3_2.c calls carry messages naming both as
                    // required.
                    BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
                            new BillingFlowParams.ProductDetailsParams.Builder();
                    paramsBuilder.a = selectedProduct;
                    if (selectedProduct.a() != null) {
                        paramsBuilder.b = selectedProduct.a().d;
                    }
                    y3_2.c(paramsBuilder.a, "ProductDetails is required for constructing ProductDetailsParams.");
                    y3_2.c(paramsBuilder.b, "offerToken is required for constructing ProductDetailsParams.");
                    BillingFlowParams.ProductDetailsParams params =
                            new BillingFlowParams.ProductDetailsParams(paramsBuilder);

                    // A single-entry list, so the checks below always pass. Index 0 skips the type
                    // comparison, and the package check compares the product with itself.
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            Arrays.asList(
                                    params
                            );

                    // Compose flow
                    var libBillingClient = (BillingClientImpl) paymentManager.billingClient;
                    ArrayList<BillingFlowParams.ProductDetailsParams> detailsParamsList =
                            new ArrayList<>(productDetailsParamsList);
                    boolean hasProducts = !detailsParamsList.isEmpty();
                    if (!hasProducts) {
                        throw new IllegalArgumentException("Details of the products must be provided.");
                    }
                    BillingFlowParams.ProductDetailsParams firstParams = detailsParamsList.get(0);
                    for (int i = 0; i < detailsParamsList.size(); i++) {
                        BillingFlowParams.ProductDetailsParams itemParams = detailsParamsList.get(i);
                        if (itemParams == null) {
                            throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                        }
                        // Every entry after the first must have the same d as the first, unless
                        // its d is "play_pass_subs".
                        if (i != 0 && !itemParams.a.d.equals(firstParams.a.d) && !itemParams.a.d.equals("play_pass_subs")) {
                            throw new IllegalArgumentException("All products should have same ProductType.");
                        }
                    }
                    String packageName = firstParams.a.b();
                    for (BillingFlowParams.ProductDetailsParams itemParams : detailsParamsList) {
                        // The package check is skipped whenever the first or the current entry has
                        // d equal to "play_pass_subs".
                        if (!firstParams.a.d.equals("play_pass_subs") && !itemParams.a.d.equals("play_pass_subs")
                                && !packageName.equals(itemParams.a.b())) {
                            throw new IllegalArgumentException("All products must have the same package name.");
                        }
                    }
                    BillingFlowParams billParams = new BillingFlowParams();
                    // True when the list is non-empty and the first product's b() is non-empty;
                    // this flag is the one that can make hasExtraParams true below.
                    billParams.a = hasProducts && !detailsParamsList.get(0).a.b().isEmpty();
                    billParams.b = null;
                    billParams.c = null;
                    // TextUtils.isEmpty(null) returns true, so both flags are false here and the
                    // exception is not thrown.
                    boolean hasOldPurchase = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
                    boolean hasExternalTransaction = !TextUtils.isEmpty(null);
                    if (hasOldPurchase && hasExternalTransaction) {
                        throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                    }
                    // All fields are null or zero, so prorationMode, oldSkuPurchaseToken and
                    // originalExternalTransactionId are left out of the extras bundle below.
                    BillingFlowParams.SubscriptionUpdateParams updateParams = new BillingFlowParams.SubscriptionUpdateParams();
                    updateParams.a = null;
                    updateParams.c = 0;
                    updateParams.b = null;
                    billParams.d = updateParams;
                    // f starts empty, so skuDetailsList below is empty, skuDetails is null, and
                    // the extras are built from the product list in the else branch.
                    billParams.f = new ArrayList<>();
                    billParams.g = false;
                    billParams.e = d4_2.m(detailsParamsList);

                    // Launch purchase flow
                    BillingResult launchDialog;
                    // Each failing check assigns launchDialog, passes it to nk0.e and
                    // libBillingClient.m, and breaks out of this block. Falling through to the end
                    // records the success result. The logging after the block reads only
                    // launchDialog.a.
                    launchFlow:
                    {
                        // The checks run in a fixed order, and the first one that fails decides
                        // launchDialog; later checks are not reached.
                        if (!libBillingClient.k()) {
                            launchDialog = z_2.j;
                            nk0.e(2, 2, launchDialog);
                            libBillingClient.m(launchDialog);
                            break launchFlow;
                        }
                        // Copies billParams.f, which is empty here, so skuDetails becomes null and
                        // productIterator yields the single product.
                        ArrayList skuDetailsList = new ArrayList<>();
                        skuDetailsList.addAll(billParams.f);
                        d4_2 productParamsList = billParams.e;
                        Iterator skuIterator = skuDetailsList.iterator();
                        SkuDetails skuDetails = (SkuDetails) (skuIterator.hasNext() ? skuIterator.next() : null);
                        Iterator productIterator = productParamsList.iterator();
                        BillingFlowParams.ProductDetailsParams firstProduct =
                                (BillingFlowParams.ProductDetailsParams) (productIterator.hasNext() ? productIterator.next() : null);
                        // Unreachable: no SkuDetails are ever added to the flow
                        if (skuDetails != null) {
                            throw null;
                        }
                        ProductDetails productDetails = firstProduct.a;
                        // productId and productType come from the first product. They feed the
                        // subscription check and the task built below.
                        String productId = productDetails.c;
                        String productType = productDetails.d;
                        // A product whose type is "subs" can only go on when libBillingClient.h is
                        // true.
                        if (productType.equals("subs") && !libBillingClient.h) {
                            u_2.e("BillingClient", "Current client doesn't support subscriptions.");
                            launchDialog = z_2.l;
                            nk0.e(9, 2, launchDialog);
                            libBillingClient.m(launchDialog);
                            break launchFlow;
                        }
                        // With the values set above, b, c and d.b are null, d.c is 0 and g is
                        // false, so this is true only when billParams.a is, that is, when the
                        // product's b() is non-empty.
                        boolean hasExtraParams = billParams.b != null || billParams.c != null || billParams.d.b != null
                                || billParams.d.c != 0 || billParams.a || billParams.g;
                        if (hasExtraParams && !libBillingClient.j) {
                            u_2.e("BillingClient", "Current client doesn't support extra params for buy intent.");
                            launchDialog = z_2.f;
                            nk0.e(18, 2, launchDialog);
                            libBillingClient.m(launchDialog);
                            break launchFlow;
                        }
                        // skuDetailsList is empty, so with the values above this check never stops
                        // the flow.
                        if (skuDetailsList.size() > 1 && !libBillingClient.n) {
                            u_2.e("BillingClient", "Current client doesn't support multi-item purchases.");
                            launchDialog = z_2.m;
                            nk0.e(19, 2, launchDialog);
                            libBillingClient.m(launchDialog);
                            break launchFlow;
                        }
                        // The product list always holds one entry, so this check depends only on
                        // libBillingClient.o.
                        if (!productParamsList.isEmpty() && !libBillingClient.o) {
                            u_2.e("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                            launchDialog = z_2.o;
                            nk0.e(20, 2, launchDialog);
                            libBillingClient.m(launchDialog);
                            break launchFlow;
                        }

                        Future future;
                        // When j is true, a full extras bundle is built and sent with an o_2 task;
                        // otherwise a p_2 task gets only the product id and type. Both are
                        // submitted through p with 5000 ms.
                        if (libBillingClient.j) {
                            // Extra parameters for the buy intent
                            Bundle extraParams = new Bundle();
                            extraParams.putString("playBillingLibraryVersion", libBillingClient.b);
                            int prorationMode = billParams.d.c;
                            if (prorationMode != 0) {
                                // prorationMode is 0 here, so this key is left out.
                                extraParams.putInt("prorationMode", prorationMode);
                            }
                            if (!TextUtils.isEmpty(billParams.b)) {
                                extraParams.putString("accountId", billParams.b);
                            }
                            if (!TextUtils.isEmpty(billParams.c)) {
                                extraParams.putString("obfuscatedProfileId", billParams.c);
                            }
                            if (billParams.g) {
                                extraParams.putBoolean("isOfferPersonalizedByDeveloper", true);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                extraParams.putStringArrayList("skusToReplace",
                                        new ArrayList<>(Arrays.asList(new String[]{null})));
                            }
                            if (!TextUtils.isEmpty(billParams.d.a)) {
                                extraParams.putString("oldSkuPurchaseToken", billParams.d.a);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                extraParams.putString("oldSkuPurchaseId", null);
                            }
                            if (!TextUtils.isEmpty(billParams.d.b)) {
                                extraParams.putString("originalExternalTransactionId", billParams.d.b);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                extraParams.putString("paymentsPurchaseParams", null);
                            }
                            // Each pending-purchase flag is added only when both of its client
                            // fields are true.
                            if (libBillingClient.k && libBillingClient.q) {
                                extraParams.putBoolean("enablePendingPurchases", true);
                            }
                            if (libBillingClient.p && libBillingClient.r) {
                                extraParams.putBoolean("enablePendingPurchaseForSubscriptions", true);
                            }
                            if (libBillingClient.s) {
                                extraParams.putBoolean("enableAlternativeBilling", true);
                            }
                            if (!skuDetailsList.isEmpty()) {
                                ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                new ArrayList<>();
                                new ArrayList<>();
                                new ArrayList<>();
                                new ArrayList<>();
                                Iterator skuTokenIterator = skuDetailsList.iterator();
                                // Unreachable: no SkuDetails are ever added to the flow
                                if (skuTokenIterator.hasNext()) {
                                    throw null;
                                }
                                if (!skuDetailsTokens.isEmpty()) {
                                    extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                }
                                if (skuDetailsList.size() > 1) {
                                    ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size() - 1);
                                    ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
                                    if (1 < skuDetailsList.size()) {
                                        throw null;
                                    }
                                    extraParams.putStringArrayList("additionalSkus", additionalSkus);
                                    extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                }
                            } else {
                                // Sized size() - 1 because index 0 is the main product and only
                                // later entries are added. With one product both lists keep
                                // capacity 0 and stay empty, so the additionalSkus keys are not
                                // added.
                                ArrayList<String> additionalSkus = new ArrayList<>(productParamsList.size() - 1);
                                ArrayList<String> additionalSkuTypes = new ArrayList<>(productParamsList.size() - 1);
                                ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                ArrayList<String> offerIdTokens = new ArrayList<>();
                                ArrayList<String> serializedDocIds = new ArrayList<>();
                                for (int i = 0; i < productParamsList.size(); i++) {
                                    BillingFlowParams.ProductDetailsParams itemParams =
                                            (BillingFlowParams.ProductDetailsParams) productParamsList.get(i);
                                    ProductDetails itemDetails = itemParams.a;
                                    if (!itemDetails.f.isEmpty()) {
                                        skuDetailsTokens.add(itemDetails.f);
                                    }
                                    // Added for every entry even when b is null, so the list
                                    // always has one token per product.
                                    offerIdTokens.add(itemParams.b);
                                    if (!TextUtils.isEmpty(itemDetails.g)) {
                                        serializedDocIds.add(itemDetails.g);
                                    }
                                    // Only entries after the first count as additional products,
                                    // with their c as the id and d as the type.
                                    if (i > 0) {
                                        additionalSkus.add(((BillingFlowParams.ProductDetailsParams) productParamsList.get(i)).a.c);
                                        additionalSkuTypes.add(((BillingFlowParams.ProductDetailsParams) productParamsList.get(i)).a.d);
                                    }
                                }
                                // This branch always adds this key, so the check below depends
                                // only on libBillingClient.l.
                                extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                if (!skuDetailsTokens.isEmpty()) {
                                    extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                }
                                if (!serializedDocIds.isEmpty()) {
                                    extraParams.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                                }
                                if (!additionalSkus.isEmpty()) {
                                    extraParams.putStringArrayList("additionalSkus", additionalSkus);
                                    extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                }
                            }
                            if (extraParams.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !libBillingClient.l) {
                                launchDialog = z_2.n;
                                nk0.e(21, 2, launchDialog);
                                libBillingClient.m(launchDialog);
                                break launchFlow;
                            }
                            if (skuDetails != null) {
                                throw null;
                            }
                            boolean hasPackageName;
                            // A non-empty b() is sent as skuPackageName, and hasPackageName feeds
                            // the apiVersion choice below.
                            if (!TextUtils.isEmpty(firstProduct.a.b())) {
                                extraParams.putString("skuPackageName", firstProduct.a.b());
                                hasPackageName = true;
                            } else {
                                hasPackageName = false;
                            }
                            if (!TextUtils.isEmpty(null)) {
                                extraParams.putString("accountName", null);
                            }
                            // A PROXY_PACKAGE extra on the hosting activity's intent is passed on.
                            // Its version is looked up through libBillingClient.e's package
                            // manager, and a missing package is recorded as "package not found"
                            // rather than failing.
                            Intent activityIntent = activity.getIntent();
                            if (activityIntent == null) {
                                u_2.e("BillingClient", "Activity's intent is null.");
                            } else if (!TextUtils.isEmpty(activityIntent.getStringExtra("PROXY_PACKAGE"))) {
                                String proxyPackage = activityIntent.getStringExtra("PROXY_PACKAGE");
                                extraParams.putString("proxyPackage", proxyPackage);
                                try {
                                    extraParams.putString("proxyPackageVersion",
                                            libBillingClient.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                } catch (PackageManager.NameNotFoundException notFound) {
                                    extraParams.putString("proxyPackageVersion", "package not found");
                                }
                            }
                            // The gate at the product check already broke out if o was false while
                            // the list was non-empty. The list always holds one product here, so
                            // this always picks 17.
                            int apiVersion = libBillingClient.o && !productParamsList.isEmpty() ? 17
                                    : libBillingClient.m && hasPackageName ? 15
                                    : libBillingClient.k ? 9 : 6;
                            future = libBillingClient.p(new o_2(libBillingClient, apiVersion, productId, productType,
                                    billParams, extraParams), 5000L, null, libBillingClient.c);
                        } else {
                            future = libBillingClient.p(new p_2(libBillingClient, productId, productType), 5000L,
                                    null, libBillingClient.c);
                        }
                        try {
                            // Waits up to 5000 ms. A timeout or cancellation gives z_2.k, and any
                            // other exception gives z_2.j.
                            Bundle buyBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                            int responseCode = u_2.a(buyBundle, "BillingClient");
                            String debugMessage = u_2.c(buyBundle, "BillingClient");
                            // A non-zero code becomes a new BillingResult that carries the code in
                            // a and the bundle's debug message in b.
                            if (responseCode != 0) {
                                u_2.e("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                                launchDialog = new BillingResult();
                                launchDialog.a = responseCode;
                                launchDialog.b = debugMessage;
                                nk0.e(3, 2, launchDialog);
                                libBillingClient.m(launchDialog);
                                break launchFlow;
                            }
                            // The PendingIntent from BUY_INTENT is handed to ProxyBillingActivity,
                            // which is started from the hosting activity; the success result is
                            // assigned only after this.
                            Intent intent = new Intent(activity, ProxyBillingActivity.class);
                            intent.putExtra("BUY_INTENT", (PendingIntent) buyBundle.getParcelable("BUY_INTENT"));
                            activity.startActivity(intent);
                        } catch (TimeoutException | CancellationException timeout) {
                            u_2.f("BillingClient", "Time out while launching billing flow. Try to reconnect", timeout);
                            launchDialog = z_2.k;
                            nk0.e(4, 2, launchDialog);
                            libBillingClient.m(launchDialog);
                            break launchFlow;
                        } catch (Exception failure) {
                            u_2.f("BillingClient", "Exception while launching billing flow. Try to reconnect", failure);
                            launchDialog = z_2.j;
                            nk0.e(5, 2, launchDialog);
                            libBillingClient.m(launchDialog);
                            break launchFlow;
                        }
                        launchDialog = z_2.i;
                    }

                    // Example: a code of 7 logs the try, then status/7, then the ERROR and WARN
                    // lines, and relabels the button. A code of 1 logs only the try and status/1
                    // and leaves the button alone. A code of 0 also logs OK.
                    application.logAction("ACTION/Payments/paymentPurchaseTry/" + selectedProduct.c);
                    if (launchDialog.a == 0) {
                        application.logAction("ACTION/Payments/paymentPurchaseTryLaunchStatus/OK");
                    }
                    application.logAction("ACTION/Payments/paymentPurchaseTryLaunchStatus/" + launchDialog.a);
                    if (launchDialog.a != 0 && launchDialog.a != 1) {
                        application.logAction("ACTION/Payments/paymentPurchaseTryLaunchStatus/ERROR/" + launchDialog.a);
                        application.logAction("WARN/Payments/paymentPurchaseTryLaunchStatus/ERROR/" + launchDialog.a);
                        purchaseButton.setText("Purchase Error\nPlease Try Later");
                    }
                }
            });

            // Without a product, the click handler stays attached and the button shows an error
            // label.
            if (selectedProduct != null) {
                // The label is "Purchase " followed by the text in selectedProduct.a().a.
                purchaseButton.setText("Purchase " + selectedProduct.a().a);
            } else {
                application.logAction("ACTION/Payments/NoProducts/UpgradeErrorAlert");
                application.logAction("WARN/Payments/NoProducts/UpgradeErrorAlert");
                purchaseButton.setText("Upgrades Error\nPlease Restart App");
            }
        }

        // Restore purchase logic
        TextView restoreText= (TextView)view.findViewById(R.id.paywall_restore);
        // The restore link is hidden for upgraded users. Otherwise each tap calls
        // restorePurchases, or logs a failure when there is no manager.
        if(paymentManager.isUpgraded()) {
            restoreText.setVisibility(View.GONE);
        } else {
            restoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (paymentManager != null) {
                        application.logAction("ACTION/Payments/RestoreStarted");
                        paymentManager.restorePurchases();
                    } else {
                        application.logAction("ACTION/Payments/RestoreFailed/NoPaymentManager");
                        application.logAction("WARN/Payments/RestoreFailed/NoPaymentManager");
                    }
                }
            });
        }

        // Only the inner layout view found earlier becomes the dialog content.
        dialog.setView(layout);
        return dialog;
    }

    /**
     * super runs first, then the flag is set, and then the same dialog is passed to the activity's
     * own listener if the activity implements one.
     */
    @Override
    public void onDismiss(DialogInterface dismissedDialog) {
        super.onDismiss( dismissedDialog);
        dismissed= true;

        // Call activity's onDismiss() listener
        Activity activity= getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            DialogInterface.OnDismissListener activityDismissListener = (DialogInterface.OnDismissListener) activity;
            activityDismissListener.onDismiss(dismissedDialog);
        }
    }

    /**
     * Needs the fragment to be attached to a BaseActivity whose application context is a
     * MainApplication; both callers run during creation, while this holds.
     */
    public final void initPaymentManager() {
        // Get dependencies
        baseActivity=(BaseActivity) getActivity();
        application= (MainApplication) baseActivity.getApplicationContext();
        AdManager apm= application.adManager;
        if (apm != null) {
            paymentManager= apm;
        }
    }
}
