// Stand-in for the Google Mobile Ads SDK (not served here): request settings.
package com.google.android.gms.ads;

public class RequestConfiguration {

    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

    private int tag = -1; // unspecified

    public Builder toBuilder() {
        return new Builder().setTagForChildDirectedTreatment(tag);
    }

    public static class Builder {
        private final RequestConfiguration config = new RequestConfiguration();

        public Builder setTagForChildDirectedTreatment(int tag) {
            config.tag = tag;
            return this;
        }

        public RequestConfiguration build() {
            return config;
        }
    }
}
