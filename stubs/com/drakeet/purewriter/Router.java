// Stand-in for the router library behind PureWriter.onCreate (not served): it keeps the
// interceptors and hands each one on to its subscriber.
package com.drakeet.purewriter;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Flowable;

public class Router {

    private final List<Interceptor> interceptors = new ArrayList<>();

    public Publisher<Interceptor> addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
        return Flowable.just(interceptor);
    }
}
