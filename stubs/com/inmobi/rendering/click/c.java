// Stand-in for the InMobi ad SDK's click manager (com.inmobi.rendering.click.c): it takes the
// click requests handed to it by the click threads c$1, c$2 and c$3 and keeps them, in arrival
// order, in b. No ping is sent. It declares no nested, anonymous or local classes, because the
// binary names c$1.. belong to those thread classes.
package com.inmobi.rendering.click;

import android.util.Log;

import com.inmobi.commons.core.configs.h;

import java.util.ArrayList;
import java.util.List;

public final class c {

    static final String a = "c";

    // the click configuration, the SDK's current settings; j.a is the retry count, so a request
    // makes j.a + 1 hops
    static final h j = com.inmobi.commons.core.configs.b_2.a().current;

    // the click requests received, in arrival order
    final List<a_2> b = new ArrayList<a_2>();

    public c() {
    }

    static void access$2600(c manager, a_2 request) {
        synchronized (manager.b) {
            manager.b.add(request);
        }
        Log.d(a, "Click request " + request.a + " queued for " + request.b);
    }
}
