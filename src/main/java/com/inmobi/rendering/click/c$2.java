/*
 * Runs on its own thread: fills an h through b_2.a().a(config, null) and, only when its f field is
 * false, builds an a_2 request with the given headers, always trackable and with hop count c.j.a
 * plus one, and hands it to the owner c.
 */
package com.inmobi.rendering.click;

import com.inmobi.commons.core.configs.h;

import java.util.Map;

final class c$2 extends Thread {
    final c clickManager;
    final String clickUrl;
    final Map headers;
    final boolean trackable = true;

    c$2(c owner, String clickUrl, Map headers) {
        this.clickManager = owner;
        this.clickUrl = clickUrl;
        this.headers = headers;
    }

    @Override
    public final void run() {
        try {
            h config = new h();
            com.inmobi.commons.core.configs.b_2.a().a(config, null);
            if (!config.f) {
                a_2 clickRequest = new a_2(this.clickUrl, this.headers, this.trackable, c.j.a + 1);
                c.access$2600(this.clickManager, clickRequest);
            }
        } catch (Exception e) {
            // Unlike the other two threads, a failure here is wrapped in a d.b_2 and given to
            // d.c.a().a instead of being dropped.
            com.inmobi.commons.core.d.c.a().a(new com.inmobi.commons.core.d.b_2(e));
        }
    }
}
