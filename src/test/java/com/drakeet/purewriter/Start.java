/*
 * Builds the launcher activity of the app's manifest under Robolectric, prints its view tree, and
 * tries to save a screenshot. The launcher intent comes from the package manager, so the test
 * follows whatever activity the manifest marks as the entry point. After the main looper is idled,
 * the application class and database version are printed, then print walks the decor view depth
 * first. The screenshot uses native graphics; if the bitmap cannot be made or drawn, the reason is
 * printed and the test still passes.
 */
package com.drakeet.purewriter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: Robolectric plays the host. It launches the manifest's launcher activity and
 * prints what the screen shows. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test public void start() throws Exception {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // asSubclass fails at once with a ClassCastException if the launcher component is not an
    // Activity.
    Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName()
        + ", database version " + Room.getInstance().getOpenHelper().getReadableDatabase().getVersion());
    System.out.println("Screen of " + type.getName() + ":");
    print(activity.getWindow().getDecorView(), "  ");
    View root = activity.getWindow().getDecorView();
    try {
      // createBitmap throws an IllegalArgumentException when the decor view has zero width or
      // height; that is a RuntimeException, so it is reported below as no screenshot.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new android.graphics.Canvas(bitmap));
      File png = new File("target/start.png");
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot: " + png.getAbsolutePath());
    } catch (RuntimeException | LinkageError e) {
      System.out.println("No screenshot: " + e);
    }
  }

  private static void print(View view, String indent) {
    // A GONE view is skipped together with all of its children, so the printout shows only what
    // can appear on screen.
    if (view.getVisibility() == View.GONE) return;
    StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
    if (view.getId() != View.NO_ID) {
      try {
        // Ids from the framework or from the app print by entry name; an id with no resource entry
        // makes the lookup throw, and the raw number is printed instead.
        line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
      } catch (RuntimeException ignored) {
        line.append(" #").append(view.getId());
      }
    }
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      line.append(" \"").append(text.getText()).append('"');
      if (text.getHint() != null) line.append(" hint=\"").append(text.getHint()).append('"');
    }
    System.out.println(line);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // Each level down adds two spaces, so the printout mirrors the view hierarchy.
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
    }
  }
}
