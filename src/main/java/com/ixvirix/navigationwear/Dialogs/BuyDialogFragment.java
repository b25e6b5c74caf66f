/*
 * Builds the purchase dialog. It has one card per watch type plus an all-watches card, and each
 * card shows either an owned marker or a buy image with a price button. Ownership is read from
 * Settings once, at creation, and it sets every card's visibility before the dialog appears. A
 * watch card appears only when its watch manager app is installed or the card is already owned.
 * Billing then loads product details asynchronously, and setProductCard fills in each card's
 * price, a pending state or the order id of an owned product. A price button starts the purchase
 * through the host MainActivity's billing and closes the dialog.
 */
package com.ixvirix.navigationwear.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvirix.navigationwear.MainActivity;
import com.ixvirix.navigationwear.R;
import com.ixvirix.navigationwear.Settings;
import com.ixvirix.navigationwear.SettingsBilling;
import com.ixvirix.navigationwear.WatchConnectionManager;
import com.navigationparser.billing.SimpleBilling;

import java.util.List;

/**
 * The host activity must be a MainActivity, because the price buttons and the billing load cast
 * getActivity() to it.
 */
public class BuyDialogFragment extends DialogFragment {
    /**
     * Ownership flags and views are read once here. The anonymous listeners capture these final
     * locals, so the billing callback later sees ownership as it was when the dialog was built.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_buy, null, false);
        View samsung = v.findViewById(R.id.layout_samsung);
        View fitbit = v.findViewById(R.id.layout_fitbit);
        View amazfit = v.findViewById(R.id.layout_amazfit);
        View garmin = v.findViewById(R.id.layout_garmin);
        View wearos = v.findViewById(R.id.layout_wearos);
        View huawei = v.findViewById(R.id.layout_huawei);
        View allWatches = v.findViewById(R.id.layout_multi);
        View premiumSamsung = v.findViewById(R.id.image_premium_samsung);
        View premiumFitbit = v.findViewById(R.id.image_premium_fitbit);
        View premiumAmazfit = v.findViewById(R.id.image_premium_amazfit);
        View premiumGarmin = v.findViewById(R.id.image_premium_garmin);
        View premiumWearos = v.findViewById(R.id.image_premium_wearos);
        View premiumHuawei = v.findViewById(R.id.image_premium_huawei);
        View premiumUniversal = v.findViewById(R.id.image_premium_multi);
        // Ownership comes from local Settings, not from the billing result. These flags later
        // decide whether a card shows a price or an order id.
        final boolean hasPurchasedSamsung = Settings.get(WatchConnectionManager.WatchType.Samsung).isPremium(getActivity());
        final boolean hasPurchasedFitbit = Settings.get(WatchConnectionManager.WatchType.Fitbit).isPremium(getActivity());
        final boolean hasPurchasedAmazfit = Settings.get(WatchConnectionManager.WatchType.Amazfit).isPremium(getActivity());
        final boolean hasPurchasedGarmin = Settings.get(WatchConnectionManager.WatchType.Garmin).isPremium(getActivity());
        final boolean hasPurchasedWearos = Settings.get(WatchConnectionManager.WatchType.WearOS).isPremium(getActivity());
        final boolean hasPurchasedHuawei = Settings.get(WatchConnectionManager.WatchType.Huawei).isPremium(getActivity());
        final boolean hasPurchasedUniversal = Settings.universal().isPremium(getActivity());
        // GONE rather than INVISIBLE, so a hidden premium image takes no space in the card.
        premiumSamsung.setVisibility(hasPurchasedSamsung ? View.VISIBLE : View.GONE);
        premiumFitbit.setVisibility(hasPurchasedFitbit ? View.VISIBLE : View.GONE);
        premiumAmazfit.setVisibility(hasPurchasedAmazfit ? View.VISIBLE : View.GONE);
        premiumGarmin.setVisibility(hasPurchasedGarmin ? View.VISIBLE : View.GONE);
        premiumWearos.setVisibility(hasPurchasedWearos ? View.VISIBLE : View.GONE);
        premiumHuawei.setVisibility(hasPurchasedHuawei ? View.VISIBLE : View.GONE);
        premiumUniversal.setVisibility(hasPurchasedUniversal ? View.VISIBLE : View.GONE);
        View doneSamsung = v.findViewById(R.id.done_samsung);
        View doneFitbit = v.findViewById(R.id.done_fitbit);
        View doneAmazfit = v.findViewById(R.id.done_amazfit);
        View doneGarmin = v.findViewById(R.id.done_garmin);
        View doneWearos = v.findViewById(R.id.done_wearos);
        View doneHuawei = v.findViewById(R.id.done_huawei);
        View doneUniversal = v.findViewById(R.id.done_multi);
        // The done marker copies the premium image's visibility, so the two always appear or
        // disappear together.
        doneSamsung.setVisibility(premiumSamsung.getVisibility());
        doneFitbit.setVisibility(premiumFitbit.getVisibility());
        doneAmazfit.setVisibility(premiumAmazfit.getVisibility());
        doneGarmin.setVisibility(premiumGarmin.getVisibility());
        doneWearos.setVisibility(premiumWearos.getVisibility());
        doneHuawei.setVisibility(premiumHuawei.getVisibility());
        doneUniversal.setVisibility(premiumUniversal.getVisibility());
        View buySamsung = v.findViewById(R.id.image_buy_samsung);
        View buyFitbit = v.findViewById(R.id.image_buy_fitbit);
        View buyAmazfit = v.findViewById(R.id.image_buy_amazfit);
        View buyGarmin = v.findViewById(R.id.image_buy_garmin);
        View buyWearos = v.findViewById(R.id.image_buy_wearos);
        View buyHuawei = v.findViewById(R.id.image_buy_huawei);
        View buyUniversal = v.findViewById(R.id.image_buy_multi);
        // The buy image is the inverse: it is VISIBLE exactly when the premium image is GONE. Each
        // card therefore shows either the owned pair or the buy image, never both.
        buySamsung.setVisibility(premiumSamsung.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        buyFitbit.setVisibility(premiumFitbit.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        buyAmazfit.setVisibility(premiumAmazfit.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        buyGarmin.setVisibility(premiumGarmin.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        buyWearos.setVisibility(premiumWearos.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        buyHuawei.setVisibility(premiumHuawei.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        buyUniversal.setVisibility(premiumUniversal.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

        // The first card counts as installed if either of two watch manager apps is present. The
        // same pair decides which product id its price button buys.
        final boolean samsungInstalled = WatchConnectionManager.SamsungState.isTizenWatchManagerInstalled(getActivity()) || WatchConnectionManager.SamsungState.isWearosWatchManagerInstalled(getActivity());
        // A card shows when its manager app is installed or the card is already owned, so a bought
        // card stays listed after its app is removed. Example: not installed and not owned gives
        // GONE; not installed but owned gives VISIBLE.
        samsung.setVisibility(samsungInstalled || hasPurchasedSamsung ? View.VISIBLE : View.GONE);

        final boolean fitbitInstalled = Settings.wcm.fitbitState.isWatchManagerInstalled(getActivity());
        fitbit.setVisibility(fitbitInstalled || hasPurchasedFitbit ? View.VISIBLE : View.GONE);
        final boolean amazfitInstalled = Settings.wcm.amazfitState.isWatchManagerInstalled(getActivity());
        amazfit.setVisibility(amazfitInstalled || hasPurchasedAmazfit ? View.VISIBLE : View.GONE);
        final boolean garminInstalled = Settings.wcm.garminState.isWatchManagerInstalled(getActivity());
        garmin.setVisibility(garminInstalled || hasPurchasedGarmin ? View.VISIBLE : View.GONE);
        final boolean wearosInstalled = Settings.wcm.wearosState.isWatchManagerInstalled(getActivity());
        wearos.setVisibility(wearosInstalled || hasPurchasedWearos ? View.VISIBLE : View.GONE);
        final boolean huaweiInstalled = Settings.wcm.huaweiState.isWatchManagerInstalled(getActivity());
        huawei.setVisibility(huaweiInstalled || hasPurchasedHuawei ? View.VISIBLE : View.GONE);
        // The all-watches card hides only when universal is not owned and premium entries exceed
        // the watch type count minus two. With six watch types, five or more premium entries
        // would hide it. An owner of universal always sees it.
        boolean allWatchesNotUnlocked = Settings.getPremium(getActivity()).size() > WatchConnectionManager.WatchType.values().length - 2 && !hasPurchasedUniversal;
        allWatches.setVisibility(allWatchesNotUnlocked ? View.GONE : View.VISIBLE);
        final TextView teaserSamsung = v.findViewById(R.id.teaser_samsung);
        final TextView teaserFitbit = v.findViewById(R.id.teaser_fitbit);
        final TextView teaserAmazfit = v.findViewById(R.id.teaser_amazfit);
        final TextView teaserGarmin = v.findViewById(R.id.teaser_garmin);
        final TextView teaserWearos = v.findViewById(R.id.teaser_wearos);
        final TextView teaserHuawei = v.findViewById(R.id.teaser_huawei);
        final TextView teaserAllWatches = v.findViewById(R.id.teaser_multi);
        // The six watch cards start with the current teaser text. The all-watches teaser keeps its
        // layout text unless the billing callback changes it.
        teaserSamsung.setText(Settings.getCurrentTeaserText(getContext()));
        teaserFitbit.setText(Settings.getCurrentTeaserText(getContext()));
        teaserAmazfit.setText(Settings.getCurrentTeaserText(getContext()));
        teaserGarmin.setText(Settings.getCurrentTeaserText(getContext()));
        teaserWearos.setText(Settings.getCurrentTeaserText(getContext()));
        teaserHuawei.setText(Settings.getCurrentTeaserText(getContext()));
        final Button priceSamsung = v.findViewById(R.id.price_samsung);
        final Button priceFitbit = v.findViewById(R.id.price_fitbit);
        final Button priceAmazfit = v.findViewById(R.id.price_amazfit);
        final Button priceGarmin = v.findViewById(R.id.price_garmin);
        final Button priceWearos = v.findViewById(R.id.price_wearos);
        final Button priceHuawei = v.findViewById(R.id.price_huawei);
        final Button priceAllWatches = v.findViewById(R.id.price_multi);
        // Price buttons copy the buy images' visibility, so they are visible only on cards that
        // are not owned. Their label stays the layout default until the billing callback writes
        // the store price.
        priceSamsung.setVisibility(buySamsung.getVisibility());
        priceFitbit.setVisibility(buyFitbit.getVisibility());
        priceAmazfit.setVisibility(buyAmazfit.getVisibility());
        priceGarmin.setVisibility(buyGarmin.getVisibility());
        priceWearos.setVisibility(buyWearos.getVisibility());
        priceHuawei.setVisibility(buyHuawei.getVisibility());
        priceAllWatches.setVisibility(buyUniversal.getVisibility());

        TextView descriptionSamsung = v.findViewById(R.id.description_samsung);
        TextView descriptionFitbit = v.findViewById(R.id.description_fitbit);
        TextView descriptionAmazfit = v.findViewById(R.id.description_amazfit);
        TextView descriptionGarmin = v.findViewById(R.id.description_garmin);
        TextView descriptionWearos = v.findViewById(R.id.description_wearos);
        TextView descriptionHuawei = v.findViewById(R.id.description_huawei);
        TextView descriptionAllWatches = v.findViewById(R.id.description_multi);
        // Each call rewrites the description with the link appended, so calling it twice on one
        // view would append the link twice.
        addMoreLink(descriptionSamsung);
        addMoreLink(descriptionFitbit);
        addMoreLink(descriptionAmazfit);
        addMoreLink(descriptionGarmin);
        addMoreLink(descriptionWearos);
        addMoreLink(descriptionHuawei);
        addMoreLink(descriptionAllWatches);

        // The click starts the store purchase and dismisses at once. This dialog neither waits for
        // nor shows the purchase result.
        priceSamsung.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // When the second watch manager is installed, the alternate product id is bought,
                // otherwise the base one. If both managers are installed, the alternate wins
                // because it is checked first.
                if (WatchConnectionManager.SamsungState.isWearosWatchManagerInstalled(getActivity()))
                    ((MainActivity)getActivity()).getBilling().purchase(getActivity(), SettingsBilling.PREMIUM_SAMSUNG_WEAROS);
                else
                    ((MainActivity)getActivity()).getBilling().purchase(getActivity(), SettingsBilling.PREMIUM_SAMSUNG);
                dismiss();
            }
        });
        priceFitbit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ((MainActivity)getActivity()).getBilling().purchase(getActivity(), SettingsBilling.PREMIUM_FITBIT);
                dismiss();
            }
        });
        priceAmazfit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ((MainActivity)getActivity()).getBilling().purchase(getActivity(), SettingsBilling.PREMIUM_AMAZFIT);
                dismiss();
            }
        });
        priceGarmin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ((MainActivity)getActivity()).getBilling().purchase(getActivity(), SettingsBilling.PREMIUM_GARMIN);
                dismiss();
            }
        });
        priceWearos.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ((MainActivity)getActivity()).getBilling().purchase(getActivity(), SettingsBilling.PREMIUM_WEAROS);
                dismiss();
            }
        });
        priceHuawei.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ((MainActivity)getActivity()).getBilling().purchase(getActivity(), SettingsBilling.PREMIUM_HUAWEI);
                dismiss();
            }
        });
        priceAllWatches.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ((MainActivity)getActivity()).getBilling().purchase(getActivity(), SettingsBilling.PREMIUM_MULTI);
                dismiss();
            }
        });

        ((MainActivity)getActivity()).getBilling().loadOwnedPurchases(getActivity(), SettingsBilling.getAllProductIds(), new SimpleBilling.OwnedProductsListener() {
            // Billing passes owned products, pending ids and buyable details for every id from
            // SettingsBilling.getAllProductIds(). The callback may run after the dialog is built,
            // so it only changes text and visibility on the captured views.
            @Override
            public void onOwnedProducts(List<SimpleBilling.OwnedProduct> ownedProducts, List<String> pendingProductIds, List<SimpleBilling.BuyableProduct> productDetails) {
                // Without product details there is no price to show, so every card keeps the state
                // set above.
                if (productDetails == null) return; //cannot do much here...
                // Both product ids of the first card write to the same views. The flag blocks the
                // second id once setProductCard returns true (pending, or an order id shown). On
                // false, such as a price written for an unowned card, the other id is still
                // processed, so the later id in productDetails order sets the final price text.
                boolean samsungSet = false;
                for (SimpleBilling.BuyableProduct product : productDetails) {
                    // Product ids not matched by any case are ignored.
                    switch (product.productId) {
                        case SettingsBilling.PREMIUM_SAMSUNG:
                        case SettingsBilling.PREMIUM_SAMSUNG_WEAROS:
                            if (samsungSet) break;
                            samsungSet = setProductCard(ownedProducts, pendingProductIds, product, teaserSamsung, priceSamsung, hasPurchasedSamsung);
                            break;
                        case SettingsBilling.PREMIUM_FITBIT:
                            setProductCard(ownedProducts, pendingProductIds, product, teaserFitbit, priceFitbit, hasPurchasedFitbit);
                            break;
                        case SettingsBilling.PREMIUM_AMAZFIT:
                            setProductCard(ownedProducts, pendingProductIds, product, teaserAmazfit, priceAmazfit, hasPurchasedAmazfit);
                            break;
                        case SettingsBilling.PREMIUM_GARMIN:
                            setProductCard(ownedProducts, pendingProductIds, product, teaserGarmin, priceGarmin, hasPurchasedGarmin);
                            break;
                        case SettingsBilling.PREMIUM_WEAROS:
                            setProductCard(ownedProducts, pendingProductIds, product, teaserWearos, priceWearos, hasPurchasedWearos);
                            break;
                        case SettingsBilling.PREMIUM_HUAWEI:
                            setProductCard(ownedProducts, pendingProductIds, product, teaserHuawei, priceHuawei, hasPurchasedHuawei);
                            break;
                        case SettingsBilling.PREMIUM_MULTI:
                            // The all-watches card is judged by universal ownership, not by any
                            // per-type flag.
                            setProductCard(ownedProducts, pendingProductIds, product, teaserAllWatches, priceAllWatches, hasPurchasedUniversal);
                            break;
                    }
                }
            }
        });

        // Cancel only dismisses. No purchase or setting change happens.
        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }

    /**
     * Appends a space and the more string to the view's current text. Only that trailing string
     * becomes clickable, and a tap opens the devices dialog on top of this one.
     */
    void addMoreLink(TextView tv) {
        SpannableString ss = new SpannableString(tv.getText() + " " + getString(R.string.more));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override public void onClick(View view) {
                new DevicesDialogFragment().show(getFragmentManager(), "dialog_devices");
            }
        };
        // The span covers the last getString(R.string.more).length() characters. Example: text of
        // length 10 plus a space plus a four-character more string gives length 15, so the span
        // runs from 11 to 15.
        ss.setSpan(clickableSpan, ss.length()-getString(R.string.more).length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Applies one product's billing state to a card. Returns true when the card has reached a
     * final state that another product id sharing the card must not overwrite.
     */
    boolean setProductCard(List<SimpleBilling.OwnedProduct> ownedProducts, List<String> pendingProductIds, SimpleBilling.BuyableProduct product, TextView teaser, Button button, boolean isOwned) {
        // Pending is checked before ownership, so a product that is both pending and owned shows
        // as pending, with its price button hidden.
        if (pendingProductIds.contains(product.productId)) {
            teaser.setText(getString(R.string.pending_teaser));
            button.setVisibility(View.GONE);
            return true;
        }
        // isOwned comes from Settings, not from ownedProducts. Returning false leaves room for a
        // sibling product id to update the same card.
        if (!isOwned) {
            button.setText(product.price);
            return false;
        }
        // Owned per Settings, so the card shows the store's order id in place of the teaser.
        String orderId = getOrderId(ownedProducts, product.productId);
        // When no order id is found in ownedProducts, or it is empty, the teaser is hidden
        // entirely rather than left showing its teaser text.
        if (orderId == null || orderId.isEmpty()) {
            teaser.setVisibility(View.GONE);
            return false;
        }
        teaser.setVisibility(View.VISIBLE);
        // The subtitle color and selectable text let the user copy the order id.
        teaser.setTextColor(getContext().getColor(R.color.textSubtitle));
        teaser.setText(orderId);
        teaser.setTextIsSelectable(true);

        return true;
    }

    /**
     * Linear search that returns the order id of the first owned product with a matching id.
     * Returns null when nothing matches, including for an empty list. A null list would throw.
     */
    String getOrderId(List<SimpleBilling.OwnedProduct> ownedProducts, String productId) {
        for (SimpleBilling.OwnedProduct p : ownedProducts) {
            if (p.productId.equals(productId)) return p.orderId;
        }
        return null;
    }
}
