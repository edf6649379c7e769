package com.inmobi.rendering.click;

import com.inmobi.commons.core.configs.h;

import java.util.Map;

/**
 * Like c$1, but it takes caller headers and the request is always trackable. inWebView is always
 * false.
 */
final class c$2 extends Thread {
    final c this$0;
    final String val$a;
    final Map val$b;
    final boolean val$c = true;

    c$2(c owner, String clickUrl, Map headers) {
        this.this$0 = owner;
        this.val$a = clickUrl;
        this.val$b = headers;
    }

    @Override
    public final void run() {
        try {
            h config = new h();
            com.inmobi.commons.core.configs.b_2.a().a(config, null);
            if (!config.f) {
                a_2 clickRequest = new a_2(this.val$a, this.val$b, this.val$c, c.j.a + 1);
                String unused = c.a;
                new StringBuilder("Received click (").append(clickRequest.b).append(") for pinging over HTTP");
                c.access$2600(this.this$0, clickRequest);
            }
        } catch (Exception e) {
            String unused2 = c.a;
            new StringBuilder("SDK encountered unexpected error in pinging click; ").append(e.getMessage());
            com.inmobi.commons.core.d.c.a().a(new com.inmobi.commons.core.d.b_2(e));
        }
    }
}
