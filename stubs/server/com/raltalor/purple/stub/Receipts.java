/*
 * Stand-in for the catalog API's receipt validation (part of CatalogApi): a receipt is valid when its id is the
 * SHA-256 (hex) of its data and its data is a store purchase {"productId": ..., "purchaseToken": ...} of a product in
 * the catalog data. Valid receipts are kept; the purchase options are those in the catalog data, plus
 * APP_STORE_PURCHASE once a receipt is kept and APP_STORE_SUBSCRIPTION once a kept receipt is of a subscription product.
 * An issue whose product has a kept receipt is no longer locked.
 */
package com.raltalor.purple.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

final class Receipts {

    private final Gson gson = new Gson();
    private final Map<String, Map<String, Object>> kept = new ConcurrentHashMap<>();
    private final Map<Object, Object> productTypes;
    private final Set<String> keptProductIds = ConcurrentHashMap.newKeySet();
    private final List<Object> options;

    Receipts(List<Map<String, Object>> products, List<Object> options) {
        this.productTypes = products.stream().collect(Collectors.toMap(p -> p.get("productId"), p -> p.get("type")));
        this.options = options;
    }

    Map<String, Object> upload(List<Map<String, Object>> sent) {
        boolean invalid = false;
        List<Map<String, Object>> answered = new ArrayList<>();
        for (Map<String, Object> receipt : sent) {
            Map<String, Object> answer = new LinkedHashMap<>(receipt);
            boolean valid = isValid(receipt);
            answer.put("isUploaded", valid);
            if (valid) {
                kept.put((String) receipt.get("id"), answer);
                keptProductIds.add(gson.fromJson((String) receipt.get("data"), JsonObject.class).get("productId").getAsString());
            } else {
                invalid = true;
            }
            answered.add(answer);
        }
        return Map.of("receipts", answered, "isInvalid", invalid);
    }

    Map<String, Object> purchaseOptions() {
        List<Object> answer = new ArrayList<>(options);
        if (!kept.isEmpty() && !answer.contains("APP_STORE_PURCHASE")) {
            answer.add("APP_STORE_PURCHASE");
        }
        if (keptProductIds.stream().anyMatch(id -> "SUBSCRIPTION".equals(productTypes.get(id)))) {
            answer.add("APP_STORE_SUBSCRIPTION");
        }
        return Map.of("options", answer);
    }

    boolean isKept(Object productId) {
        return keptProductIds.contains(productId);
    }

    private boolean isValid(Map<String, Object> receipt) {
        String data = (String) receipt.get("data");
        if (!sha256(data).equals(receipt.get("id"))) {
            return false;
        }
        try {
            JsonObject purchase = gson.fromJson(data, JsonObject.class);
            return purchase != null && purchase.has("productId") && productTypes.containsKey(purchase.get("productId").getAsString())
                    && purchase.has("purchaseToken") && !purchase.get("purchaseToken").getAsString().isBlank();
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            return false;
        }
    }

    private static String sha256(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
