/*
 * Runs on its own thread: fills an h through b_2.a().a(config, null) and, only when its f field is
 * false, builds an a_2 request marked as in a web view, with hop count c.j.a plus one, and hands
 * it to the owner c; exceptions are dropped.
 */
package com.inmobi.rendering.click;

import com.inmobi.commons.core.configs.h;

public final class c$3 extends Thread {
    final c clickManager;
    final String clickUrl;
    final boolean trackable;

    public c$3(c owner, String clickUrl, boolean trackable) {
        this.clickManager = owner;
        this.clickUrl = clickUrl;
        this.trackable = trackable;
    }

    @Override
    public final void run() {
        try {
            h config = new h();
            com.inmobi.commons.core.configs.b_2.a().a(config, null);
            if (!config.f) {
                a_2 clickRequest = new a_2(this.clickUrl, this.trackable, true, c.j.a + 1);
                c.access$2600(this.clickManager, clickRequest);
            }
        } catch (Exception e) {
        }
    }
}
