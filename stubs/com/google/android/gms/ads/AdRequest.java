/* Stand-in for the Google Mobile Ads SDK: an ad request; network extras are accepted and not used. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

public class AdRequest {

    private AdRequest() {
    }

    public boolean isTestDevice(Context context) {
        return false;
    }

    public static class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
