// Stand-in for the Play Billing client library (not served by Maven Central; billing is not rebuilt): only the members the project calls.
// The host's side (an example or a test) makes the products it puts in the store's catalog.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * Play Billing has no public constructor; there, products come only from a query.
     */
    public ProductDetails(String productId, String productType, String title, String description) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        // A subscription is sold through one offer; an in-app product has none.
        subscriptionOfferDetails = "subs".equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails(UUID.randomUUID().toString())) : null;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        private SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
