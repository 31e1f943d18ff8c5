/*
 * Hosts one of two settings screens: onCreate reads the "xml" extra and puts SettingsFragment or
 * SecondarySettingsFragment into the container R.id.b3, while Companion.start builds the intent
 * carrying that extra. findCachedViewById memoizes view lookups in a lazily created map.
 */
package com.drakeet.purewriter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsActivity extends ViewCacheActivity {

    private HashMap viewCache;
    public static final SettingsActivity.Companion Companion = new SettingsActivity.Companion(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so the container R.id.b3 exists when the fragment transaction
        // commits.
        this.setContentView(R.layout.ab);
        ThemeDelegate themeDelegate = new ThemeDelegate();
        themeDelegate.setTransparent(true);
        themeDelegate.attach(this);

        Fragment fragment;
        // A missing extra gives R.xml.c; any value other than R.xml.c or R.xml.d throws
        // IllegalArgumentException before a fragment is committed.
        switch (this.getIntent().getIntExtra("xml", R.xml.c)) {
            case R.xml.c:
                fragment = new SettingsFragment();
                break;
            case R.xml.d:
                fragment = new SecondarySettingsFragment();
                break;
            default:
                throw new IllegalArgumentException();
        }

        this.getSupportFragmentManager().beginTransaction().replace(R.id.b3, fragment).commit();
    }

    @Override
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        // A null result is stored too, but reads back as a miss, so an absent view is looked up
        // again on every call; a hit skips findViewById.
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    public static final class Companion {

        // Falls back to R.xml.c when bit 2 of mask marks the screen argument as omitted.
        public static void startDefault(SettingsActivity.Companion companion, Context context, int xml, int mask, Object unused) {
            if ((mask & 2) != 0) {
                xml = R.xml.c;
            }

            companion.start(context, xml);
        }

        public final void start(Context context, int xml) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // The extra must be one of the two resource ids onCreate accepts, or the started
            // activity throws.
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.putExtra("xml", xml);
            context.startActivity(intent);
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
