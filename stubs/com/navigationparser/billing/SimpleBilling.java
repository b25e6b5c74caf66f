// Stand-in for the maker's billing library: a plain store that answers unpaid. Only a test's own call
// (recordOwned, recordPending) puts a product in it; purchase buys nothing.
package com.navigationparser.billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class SimpleBilling {
    /** The price text this stand-in store lists for every product. */
    public static final String PRICE = "1.99 €";

    private final List<OwnedProduct> owned = new ArrayList<>();
    private final List<String> pending = new ArrayList<>();
    /** The product id of the last purchase request, so a test can see what was asked for. */
    public String lastPurchaseRequest = null;

    public interface OwnedProductsListener {
        void onOwnedProducts(List<OwnedProduct> ownedProducts, List<String> pendingProductIds, List<BuyableProduct> productDetails);
    }

    public static class OwnedProduct {
        public final String productId;
        public final String orderId;

        public OwnedProduct(String productId, String orderId) {
            this.productId = productId;
            this.orderId = orderId;
        }
    }

    public static class BuyableProduct {
        public final String productId;
        public final String price;

        public BuyableProduct(String productId, String price) {
            this.productId = productId;
            this.price = price;
        }
    }

    public void purchase(Activity activity, String productId) {
        lastPurchaseRequest = productId;
    }

    public void loadOwnedPurchases(Activity activity, List<String> productIds, OwnedProductsListener listener) {
        List<BuyableProduct> details = new ArrayList<>();
        for (String id : productIds) {
            details.add(new BuyableProduct(id, PRICE));
        }
        listener.onOwnedProducts(new ArrayList<>(owned), new ArrayList<>(pending), details);
    }

    public void recordOwned(String productId, String orderId) {
        owned.add(new OwnedProduct(productId, orderId));
    }

    public void recordPending(String productId) {
        pending.add(productId);
    }
}
