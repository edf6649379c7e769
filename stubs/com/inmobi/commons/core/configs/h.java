// Stand-in for the InMobi ad SDK's click configuration (com.inmobi.commons.core.configs.h): a is
// how many times a click ping is retried, f turns click pings off. b_2 fills it in.
package com.inmobi.commons.core.configs;

public final class h {

    public int a = 3;
    public boolean f = false;

    public h() {
    }
}
