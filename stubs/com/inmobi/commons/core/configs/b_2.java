// Stand-in for the InMobi ad SDK's configuration manager (com.inmobi.commons.core.configs.b_2):
// fills a configuration with the SDK's current settings. The stand-in has no server to fetch
// settings from: the current settings start as h's defaults, and a run changes them in current
// as a settings update from the server would.
package com.inmobi.commons.core.configs;

public final class b_2 {

    private static final b_2 INSTANCE = new b_2();

    public final h current = new h();

    private b_2() {
    }

    public static b_2 a() {
        return INSTANCE;
    }

    /**
     * Copies the current settings into config. listener would be told of later changes; as there
     * are none, it is not kept.
     */
    public synchronized void a(h config, Object listener) {
        config.a = current.a;
        config.f = current.f;
    }
}
