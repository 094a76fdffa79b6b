package midanix.ridemeter.events;

import com.squareup.otto.Bus;

/**
 * The one event bus of the app: the REST callbacks post on it, the fragments register with it.
 * Otto's default bus only accepts calls on the main thread, where Retrofit delivers its callbacks.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
