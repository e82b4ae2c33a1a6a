/*
 * Returns a map's entries as key/value pairs in ascending String order, which is case-sensitive,
 * so uppercase names sort before lowercase ones.
 */
package com.jalbelio.oss.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class HeaderSorter {

    private Map<String, String> map = null;

    /**
     * Keeps the map by reference; later changes to it show up in the next getSorted call.
     */
    public HeaderSorter(Map<String, String> map) {
        this.map = map;
    }

    public List<Pair<String, String>> getSorted() {
        List<String> keys = new ArrayList<String>();
        for (String key : map.keySet()) {
            keys.add(key);
        }
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        Collections.sort(keys);
        for (String key : keys) {
            pairs.add(Pair.of(key, map.get(key)));
        }
        return pairs;
    }
}
