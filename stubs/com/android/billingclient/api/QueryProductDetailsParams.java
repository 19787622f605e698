// Stand-in for Google Play Billing (no store can be reached here): it answers unpaid. The connection
// sets up, no product is sold and nothing is owned.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    List<Product> mProducts;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryProductDetailsParams mParams = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> products) {
            mParams.mProducts = products;
            return this;
        }

        public QueryProductDetailsParams build() {
            return mParams;
        }
    }

    public static class Product {
        String mProductId, mProductType;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final Product mProduct = new Product();

            public Builder setProductId(String id) {
                mProduct.mProductId = id;
                return this;
            }

            public Builder setProductType(String type) {
                mProduct.mProductType = type;
                return this;
            }

            public Product build() {
                return mProduct;
            }
        }
    }
}
