/*
 * Sets up the application process: the base context is wrapped before the framework uses it, and
 * onCreate then brings up crash reporting, logging, feature flags, shortcuts, RxJava's main-thread
 * scheduler, the router, activity tracking, the database and the user id, in that order.
 * Configuration changes re-run the context wrapping, feature flags and ConfigHelper so they follow
 * the new configuration. CrashlyticsTree forwards Timber output to Crashlytics, and Companion
 * reads two display names from string resources.
 */
package com.drakeet.purewriter;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

import io.fabric.sdk.android.Fabric;

public class PureWriter extends Application {

    public static final Companion Companion = new Companion(null);

    @Override
    protected void attachBaseContext(Context base) {
        Intrinsics.checkParameterIsNotNull(base, "base");
        // The wrapped context is handed to super, so the application's resources and configuration
        // come from ContextHelper's wrapper rather than the raw base.
        super.attachBaseContext(ContextHelper.INSTANCE.wrap(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkParameterIsNotNull(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        ContextHelper.INSTANCE.wrap(this);
        FeatureFlags.INSTANCE.init(this);
        // A failure while updating the configuration is printed and swallowed, so a configuration
        // change cannot crash the process from here.
        try {
            ConfigHelper.INSTANCE.update(getApplicationContext(), newConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ProcessPhoenix runs its restart trigger in a separate process of this application;
        // returning here keeps that process free of all the setup below.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return;
        }
        NativeContext.INSTANCE.install(this);
        // Fabric is started before the tree is planted, so Crashlytics is ready by the time Timber
        // forwards the first log.
        Fabric.with(this, new Crashlytics());
        Timber.plant(new PureWriter.CrashlyticsTree());
        AppInitializer.INSTANCE.init(this);
        FeatureFlags.INSTANCE.init(this);
        ShortcutSetup.setup(ShortcutProvider.INSTANCE.collect(this));
        // Every main-thread scheduler request is answered with one asynchronous main-looper scheduler.
        final Scheduler scheduler = AndroidSchedulers.from(Looper.getMainLooper(), true);
        // The init handler replaces the default scheduler RxAndroid builds, and the handler below
        // replaces what each main-thread lookup returns; both discard their argument. Asynchronous
        // posting keeps the scheduler's messages from waiting behind sync barriers on the main
        // looper.
        RxAndroidPlugins.setInitMainThreadSchedulerHandler(new Function() {
            @Override
            public Object apply(Object value) {
                return this.emit((Callable<Scheduler>) value);
            }

            public final Scheduler emit(Callable<Scheduler> it) {
                Intrinsics.checkParameterIsNotNull(it, "it");
                return scheduler;
            }
        });
        RxAndroidPlugins.setMainThreadSchedulerHandler(new Function() {
            @Override
            public Object apply(Object value) {
                return this.emit((Scheduler) value);
            }

            public final Scheduler emit(Scheduler it) {
                Intrinsics.checkParameterIsNotNull(it, "it");
                return scheduler;
            }
        });
        Router router = RouterFactory.get().create(false);
        String scheme = getString(R.string.ew);
        Intrinsics.checkExpressionValueIsNotNull(scheme, "getString(R.string.scheme)");
        // The interceptor gets the scheme read from resources, and the result of addInterceptor is
        // subscribed to with a DefaultSubscriber.
        router.addInterceptor(new PureWriter.SchemeInterceptor(scheme))
                .subscribe(new DefaultSubscriber());
        this.registerActivityLifecycleCallbacks(new ActivityTracker());
        // Must run before anything calls Room.getInstance, which returns null until then.
        Room.init(this);
        UserIdProvider.setUserId("default");
    }

    public static final class Companion {
        /**
         * Both getters read a string resource through the given context, so the text follows that
         * context's locale; the checks fail fast on a null context or a null string.
         */
        public final String getPureWriterName(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            String name = context.getString(R.string.en);
            Intrinsics.checkExpressionValueIsNotNull(name, "context.getString(R.string.pureWriter)");
            return name;
        }

        public final String getTrashName(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            String name = context.getString(R.string.gx);
            Intrinsics.checkExpressionValueIsNotNull(name, "context.getString(R.string.trash)");
            return name;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Levels are android.util.Log priorities.
     */
    static final class CrashlyticsTree extends Timber.Tree {
        @Override
        protected void log(int level, String tag, String message, Throwable t) {
            Intrinsics.checkParameterIsNotNull(message, "message");
            // Verbose and debug messages are not reported.
            if (level != Log.VERBOSE && level != Log.DEBUG) {
                Crashlytics.log(level, tag, message);
                if (t != null) {
                    // Only WARN and ERROR also send the throwable as an exception; INFO, ASSERT
                    // and other levels fall into empty cases, so Timber.i(t, "x") reports just the
                    // text while Timber.e(t, "x") reports text and exception.
                    switch (level) {
                        case Log.WARN:
                        case Log.ERROR:
                            Crashlytics.logException(t);
                        case Log.INFO:
                        default:
                    }
                }
            }

        }
    }

    static final class SchemeInterceptor implements Interceptor {
        private final String scheme;

        @Override
        public Chain intercept(Chain chain) {
            Intrinsics.checkParameterIsNotNull(chain, "chain");
            return chain;
        }

        public SchemeInterceptor(String scheme) {
            Intrinsics.checkParameterIsNotNull(scheme, "scheme");
            this.scheme = scheme;
        }
    }
}
