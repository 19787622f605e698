// Stand-in for Google Play Billing (no store can be reached here): it answers unpaid. The connection
// sets up, no product is sold and nothing is owned.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    List<ProductDetailsParams> mList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            mParams.mList = list;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }

    public static class ProductDetailsParams {
        ProductDetails mDetails;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final ProductDetailsParams mParams = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails details) {
                mParams.mDetails = details;
                return this;
            }

            public ProductDetailsParams build() {
                return mParams;
            }
        }
    }
}
