/*
 * A value object for a trackPurchase call: key, product id, price, currency code, transaction id
 * and an optional map of extra string parameters, each bound to the JSON key named in its
 * @SerializedName. Every field, price included, is a nullable reference that the constructor
 * stores unchecked, so code reading it must handle any field being absent. equals and hashCode
 * cover all six fields in declaration order, and toString prints them in the same order.
 */
package com.raltalor.purple.android.ui.web.params;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the parameters of a trackPurchase function call.
 */
public final class TrackPurchaseParams {
    @SerializedName("key") private final String key;
    @SerializedName("productId") private final String productId;
    /**
     * Boxed Double, so a missing price stays null instead of becoming 0.0. As a binary
     * floating-point value, it cannot hold amounts such as 0.1 exactly.
     */
    @SerializedName("price") private final Double price;
    @SerializedName("currencyCode") private final String currencyCode;
    @SerializedName("transactionId") private final String transactionId;
    @SerializedName("optionalParams") private final Map<String, String> optionalParams;

    public TrackPurchaseParams(String key, String productId, Double price, String currencyCode, String transactionId, Map<String, String> optionalParams) {
        this.key = key;
        this.productId = productId;
        this.price = price;
        this.currencyCode = currencyCode;
        this.transactionId = transactionId;
        this.optionalParams = optionalParams;
    }

    public final String getCurrencyCode() {
        return this.currencyCode;
    }

    public final String getKey() {
        return this.key;
    }

    public final Map<String, String> getOptionalParams() {
        return this.optionalParams;
    }

    public final Double getPrice() {
        return this.price;
    }

    public final String getProductId() {
        return this.productId;
    }

    public final String getTransactionId() {
        return this.transactionId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof TrackPurchaseParams) {
                TrackPurchaseParams trackPurchaseParams = (TrackPurchaseParams) obj;
                // Price is compared with Double.equals through Intrinsics.areEqual. Unlike ==,
                // that treats 0.0 and -0.0 as different and NaN as equal to NaN.
                if (!Intrinsics.areEqual(this.key, trackPurchaseParams.key) || !Intrinsics.areEqual(this.productId, trackPurchaseParams.productId) || !Intrinsics.areEqual(this.price, trackPurchaseParams.price) || !Intrinsics.areEqual(this.currencyCode, trackPurchaseParams.currencyCode) || !Intrinsics.areEqual(this.transactionId, trackPurchaseParams.transactionId) || !Intrinsics.areEqual(this.optionalParams, trackPurchaseParams.optionalParams)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int i = 0;
        String key = this.key;
        // The two locals take turns as the running total in the same 31-multiplier chain. Each
        // null field adds 0, so an instance with every field null hashes to 0.
        int hashCode = (key != null ? key.hashCode() : 0) * 31;
        String productId = this.productId;
        int nextHashCode = (hashCode + (productId != null ? productId.hashCode() : 0)) * 31;
        Double price = this.price;
        hashCode = (nextHashCode + (price != null ? price.hashCode() : 0)) * 31;
        String currencyCode = this.currencyCode;
        nextHashCode = (hashCode + (currencyCode != null ? currencyCode.hashCode() : 0)) * 31;
        String transactionId = this.transactionId;
        hashCode = (nextHashCode + (transactionId != null ? transactionId.hashCode() : 0)) * 31;
        Map map = this.optionalParams;
        if (map != null) {
            i = map.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public String toString() {
        return "TrackPurchaseParams(key=" + this.key + ", productId=" + this.productId + ", price=" + this.price + ", currencyCode=" + this.currencyCode + ", transactionId=" + this.transactionId + ", optionalParams=" + this.optionalParams + ")";
    }
}
