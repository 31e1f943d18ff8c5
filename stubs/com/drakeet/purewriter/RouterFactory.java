// Stand-in for the router library behind PureWriter.onCreate (not served).
package com.drakeet.purewriter;

public class RouterFactory {

    private static final RouterFactory INSTANCE = new RouterFactory();

    public static RouterFactory get() {
        return INSTANCE;
    }

    public Router create(boolean debug) {
        return new Router();
    }
}
