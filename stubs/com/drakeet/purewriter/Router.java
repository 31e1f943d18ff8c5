// Stand-in for the router library behind PureWriter.onCreate (not served): it keeps the
// interceptor it is given and hands it on to its subscriber.
package com.drakeet.purewriter;

import org.reactivestreams.Publisher;

import io.reactivex.Flowable;

public class Router {

    public Publisher<Interceptor> addInterceptor(Interceptor interceptor) {
        return Flowable.just(interceptor);
    }
}
