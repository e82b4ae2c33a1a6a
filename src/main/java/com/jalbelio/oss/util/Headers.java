/*
 * Fluent, mutable holder of header name/value pairs backed by a HashMap. Each setter returns this
 * for chaining, and putting an existing key replaces its value.
 */
package com.jalbelio.oss.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Headers {
    /**
     * Keys are stored as given, so get is case-sensitive; the three authorization setters share
     * one key, so the last one called wins.
     */
    private Map<String, String> values = new HashMap<>();

    public Headers applicationJson() {
        this.values.put("content-type", "application/json");
        return this;
    }

    public Headers authorization(String value) {
        this.values.put("authorization", value);
        return this;
    }

    public Headers authorizationBearer(String value) {
        this.values.put("authorization", "Bearer " + value);
        return this;
    }

    public Headers authorizationOss(String value) {
        this.values.put("authorization", "OSS " + value);
        return this;
    }

    public Headers raw(String key, String value) {
        this.values.put(key, value);
        return this;
    }

    public Set<Map.Entry<String, String>> entrySet() {
        return values.entrySet();
    }

    public String get(String key) {
        return this.values.get(key);
    }
}
