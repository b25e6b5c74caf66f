// Stand-in for the watch accessory SDK: the device behind a peer agent (its product id,
// such as "SM-R800").
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {

    private final String productId;

    public SAPeerAccessory(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
