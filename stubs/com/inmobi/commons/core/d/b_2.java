// Stand-in for the InMobi ad SDK's error report (com.inmobi.commons.core.d.b_2): an exception the
// SDK caught, to be handed to the telemetry component c.
package com.inmobi.commons.core.d;

public final class b_2 {

    final Throwable a;

    public b_2(Throwable throwable) {
        this.a = throwable;
    }
}
