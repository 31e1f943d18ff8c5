/*
 * Robolectric smoke test that starts the app and the writer screen. It checks that the application
 * object is PureWriter, that the writer reaches the resumed state, that the Room database opens at
 * schema version 8, that the title view exists and that the user id is "default". tearDown ends
 * background work so later tests start clean.
 */
package com.drakeet.purewriter;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @After public void tearDown() {
    TestSupport.endBackgroundWork();
  }

  @Test public void appStartsOnTheWriterWithTheDatabaseAtVersion8() {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof PureWriter);
    // setup() drives create, start and resume, so the resumed-state check after it depends on this
    // call.
    ActivityController<WriterActivity> controller = Robolectric.buildActivity(WriterActivity.class).setup();
    assertTrue(controller.get().getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED));
    assertEquals(8, Room.getInstance().getOpenHelper().getReadableDatabase().getVersion());
    assertNotNull(controller.get().getTitleView());
    assertEquals("default", UserIdProvider.userId());
  }
}
