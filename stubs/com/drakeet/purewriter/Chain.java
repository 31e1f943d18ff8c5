// Stand-in for the router library behind PureWriter.onCreate (not served): one routed request.
package com.drakeet.purewriter;

public class Chain {
}
