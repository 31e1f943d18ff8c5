// Stand-in for the router library behind PureWriter.onCreate (not served).
package com.drakeet.purewriter;

public interface Interceptor {
    Chain intercept(Chain chain);
}
