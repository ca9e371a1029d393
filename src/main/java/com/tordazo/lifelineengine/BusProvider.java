package com.tordazo.lifelineengine;

import com.squareup.otto.Bus;

/**
 * The one event bus the engine posts its Action events on. Events are posted on the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
