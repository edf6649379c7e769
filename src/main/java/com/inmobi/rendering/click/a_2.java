/*
 * Holds one request record: a non-negative id, a URL, a header map, the creation time from both
 * the wall clock and the elapsed-time clock, a hop count, an AtomicBoolean that starts false, and
 * two flags. The two short constructors pick a random id and stamp both times, and a(ttlSeconds)
 * measures age from the elapsed-time stamp.
 */
package com.inmobi.rendering.click;

import android.os.SystemClock;
import android.support.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

@VisibleForTesting
public final class a_2 {
    int a;
    @VisibleForTesting
    public String b;
    @VisibleForTesting
    public Map<String, String> c;
    long d;
    long e;
    int f;
    AtomicBoolean g;
    boolean i;
    boolean h;

    public a_2(String clickUrl, boolean trackable, boolean inWebView, int hopCount) {
        // Masking with Integer.MAX_VALUE clears the sign bit, so the id is never negative; a
        // nextInt() of -5 becomes 2147483643.
        this(new Random().nextInt() & Integer.MAX_VALUE, clickUrl, new HashMap(), trackable, inWebView, hopCount, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    public a_2(String clickUrl, Map<String, String> headers, boolean trackable, int hopCount) {
        this(new Random().nextInt() & Integer.MAX_VALUE, clickUrl, headers, trackable, false, hopCount, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    public a_2(int requestId, String clickUrl, Map<String, String> headers, boolean trackable, boolean inWebView, int hopCount, long timestampMillis, long startElapsedTime) {
        this.a = requestId;
        this.b = clickUrl;
        this.c = headers;
        this.d = timestampMillis;
        this.e = startElapsedTime;
        this.f = hopCount;
        this.g = new AtomicBoolean(false);
        this.i = trackable;
        this.h = inWebView;
    }

    public final boolean a(long ttlSeconds) {
        // True once more than ttlSeconds have passed since e; with e at 10000 and a ttl of 30, it
        // turns true after elapsed time 40000.
        return SystemClock.elapsedRealtime() - this.e > 1000 * ttlSeconds;
    }
}
