// Stand-in for the watch accessory SDK: the SDK entry point; here it is always available
// and every feature is enabled.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {

    public void initialize(Context context) throws SsdkUnsupportedException {
    }

    public boolean isFeatureEnabled(int feature) {
        return true;
    }
}
