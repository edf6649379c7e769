package com.inmobi.rendering.click;

import com.inmobi.commons.core.configs.h;

/**
 * Builds a click request on its own thread. inWebView is false, and the request is handed on only
 * when the loaded config's f flag is false.
 */
public final class c$1 extends Thread {
    final c val$c;
    final String val$a;
    final boolean val$b;

    public c$1(c owner, String clickUrl, boolean trackable) {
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
                a_2 clickRequest = new a_2(this.val$a, this.val$b, false, c.j.a + 1);
                String unused = c.a;
                new StringBuilder("Received click (").append(clickRequest.b).append(") for pinging over HTTP");
                c.access$2600(this.val$c, clickRequest);
            }
        } catch (Exception e) {
            String unused2 = c.a;
            new StringBuilder("SDK encountered unexpected error in pinging click; ").append(e.getMessage());
        }
    }
}
