/*
 * Sends a back press to the page as EVENT only when a bridge exists and the page is loaded;
 * otherwise it returns EXIT.
 */
package norderio.bond.app;

final class BackPolicy {
    static final String EVENT = "jagaBack";

    enum Action {
        DISPATCH,
        EXIT
    }

    private BackPolicy() {}

    static Action onBackPressed(boolean hasBridge, boolean pageLoaded) {
        return hasBridge && pageLoaded ? Action.DISPATCH : Action.EXIT;
    }
}
