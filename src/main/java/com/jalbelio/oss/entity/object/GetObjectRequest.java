/*
 * Request for fetching an object that carries a byte range as a start/end pair, which is (-1, -1)
 * until setRange is called.
 */
package com.jalbelio.oss.entity.object;

import com.jalbelio.oss.entity.GenericRequest;

import org.apache.commons.lang3.tuple.Pair;

public class GetObjectRequest extends GenericRequest {
    private Pair<Long, Long> range = Pair.of(-1L, -1L);

    public Pair<Long, Long> getRange() {
        return range;
    }

    /**
     * Unboxes one side of the pair, so a range holding null throws NullPointerException.
     */
    public long getStartByte() {
        return range.getLeft();
    }

    public long getEndByte() {
        return range.getRight();

    }

    public void setRange(long startByte, long endByte) {
        this.range = Pair.of(startByte, endByte);
    }

    public void setRange(Pair<Long, Long> range) {
        this.range = range;
    }
}
