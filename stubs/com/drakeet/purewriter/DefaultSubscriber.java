// Stand-in for the router library behind PureWriter.onCreate (not served): takes everything and
// ignores it.
package com.drakeet.purewriter;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class DefaultSubscriber implements Subscriber<Object> {
    @Override public void onSubscribe(Subscription s) {
        s.request(Long.MAX_VALUE);
    }

    @Override public void onNext(Object o) {
    }

    @Override public void onError(Throwable t) {
        t.printStackTrace();
    }

    @Override public void onComplete() {
    }
}
