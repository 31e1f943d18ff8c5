// Stand-in for android.arch.lifecycle:common-java8, which no registry serves: the same interface,
// with empty default callbacks, that Lifecycling 1.1.1 dispatches through FullLifecycleObserver.
package android.arch.lifecycle;

@SuppressWarnings("unused")
public interface DefaultLifecycleObserver extends FullLifecycleObserver {
    @Override default void onCreate(LifecycleOwner owner) {}
    @Override default void onStart(LifecycleOwner owner) {}
    @Override default void onResume(LifecycleOwner owner) {}
    @Override default void onPause(LifecycleOwner owner) {}
    @Override default void onStop(LifecycleOwner owner) {}
    @Override default void onDestroy(LifecycleOwner owner) {}
}
