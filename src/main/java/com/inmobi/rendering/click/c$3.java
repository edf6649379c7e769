package com.inmobi.rendering.click;

import com.inmobi.commons.core.configs.h;

/**
 * Same flow as c$1, but the request is built with inWebView true. It is queued only when the
 * config's f flag is false.
 */
public final class c$3 extends Thread {
    final c val$c;
    final String val$a;
    final boolean val$b;

    public c$3(c owner, String clickUrl, boolean trackable) {
        this.val$c = owner;
        this.val$a = clickUrl;
        this.val$b = trackable;
    }

    @Override
    public final void run() {
        try {
            h config = new h();
            com.inmobi.commons.core.configs.b_2.a().a(config, null);
            if (!config.f) {
                a_2 clickRequest = new a_2(this.val$a, this.val$b, true, c.j.a + 1);
                String unused = c.a;
                new StringBuilder("Received click (").append(clickRequest.b).append(") for pinging in WebView");
                c.access$2600(this.val$c, clickRequest);
            }
        } catch (Exception e) {
            String unused2 = c.a;
            new StringBuilder("SDK encountered unexpected error in pinging click over WebView; ").append(e.getMessage());
        }
    }
}
