/*
 * Helpers shared by the Robolectric tests of this package: waiting on the main looper for
 * background work, restarting the Rx schedulers, running started services synchronously, and
 * building a plain-text article. idleUntil and idleFor keep idling the paused main looper while
 * real io threads finish and post their results back. runStartedServices empties Robolectric's
 * queue of started services and handles each intent on the calling thread, which is how edits,
 * migrations and backups reach the database in tests.
 */
package com.drakeet.purewriter;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: waiting for Rx work that ends on the main thread, running services. */
final class TestSupport {

  private TestSupport() {
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Runs the main looper until the condition holds, while io threads finish their work. */
  static void idleUntil(Callable<Boolean> condition) {
    // Five seconds is the limit; beyond it the test fails instead of hanging.
    long end = System.currentTimeMillis() + 5000;
    try {
      while (true) {
        shadowOf(Looper.getMainLooper()).idle();
        if (condition.call()) return;
        // fail throws an AssertionError, which is an Error rather than an Exception, so it passes
        // the catch below unwrapped.
        if (System.currentTimeMillis() > end) fail("timed out waiting");
        // The short sleep gives io threads time to post their results before the next idle.
        Thread.sleep(10);
      }
    } catch (Exception e) {
      // Exceptions from the condition, and interrupts of the sleep, become AssertionErrors so the
      // test fails with their cause.
      throw new AssertionError(e);
    }
  }

  /**
   * Ends the Rx work of this test's screens, such as a writer's 2-second check, which would
   * otherwise post dialogs into the set-up of a later test.
   */
  static void endBackgroundWork() {
    // Shutting down and starting again gives later tests working schedulers, with the work of this
    // test gone.
    Schedulers.shutdown();
    Schedulers.start();
  }

  /**
   * Waits a fixed time with no condition; tests use it to show that something does not happen,
   * such as a second guide message.
   */
  static void idleFor(long millis) {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Runs the service of every intent started so far, as the system would. */
  static void runStartedServices() {
    Intent intent;
    // Each call takes the next queued intent, so the loop ends when the queue is empty; intents
    // started by the services themselves are handled in the same pass.
    while ((intent = shadowOf(app()).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      if (name.equals(ArticleSaverIntentService.class.getName())) {
        Robolectric.buildIntentService(ArticleSaverIntentService.class, intent).create().handleIntent();
      } else if (name.equals(MigrationService.class.getName())) {
        Robolectric.buildIntentService(MigrationService.class, intent).create().handleIntent();
      } else if (name.equals(AutoBackupService.class.getName())) {
        // Intents for any other service are taken from the queue and dropped.
        Robolectric.buildIntentService(AutoBackupService.class, intent).create().handleIntent();
      }
    }
  }

  static Article article(String id, String title, String content, String folderId, long time) {
    // Builds a plain-text article whose two times are both set to time.
    return new Article(id, title, content, ArticleFormat.PlainText, time, time, folderId, null, 0);
  }
}
