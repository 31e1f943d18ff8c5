/*
 * Tests the paper screen that sets the writer's background. It covers colour papers, the custom
 * paper at position 2 locked behind the Pro purchase, custom entry by colour code, picture or URL,
 * and the dark-bitmap check. open builds PapersActivity and idles the main looper so the list is
 * filled. tap lays the list out 400x10000 so every row exists before clicking. The purchase flag
 * lives in BillingStore and is reset in tearDown so Pro does not carry into later tests.
 */
package com.drakeet.purewriter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PapersTest {

  @After public void tearDown() {
    BillingStore.markPurchased(BillingDelegate.PRODUCT_ID, false);
    TestSupport.endBackgroundWork();
  }

  private static PapersActivity open() {
    PapersActivity papers = Robolectric.buildActivity(PapersActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return papers;
  }

  private static void tap(PapersActivity papers, int position) {
    RecyclerView list = papers.findViewById(R.id.list);
    list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 400, 10000);
    // findViewHolderForAdapterPosition finds only rows that were laid out, hence the tall layout.
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
  }

  @Test public void choosingAColourPaperSavesItAndTheWriterShowsIt() {
    WriterActivity writer = Robolectric.buildActivity(WriterActivity.class).setup().get();
    PapersActivity papers = open();
    // Position 4 is "#f5efe0". The already open writer's background then holds a ColorDrawable of
    // that colour.
    tap(papers, 4);
    Paper chosen = Settings.INSTANCE.getSelectedPaper(papers);
    assertEquals("#f5efe0", chosen.resource);
    ImageView background = writer.findViewById(R.id.ac);
    assertEquals(Color.parseColor("#f5efe0"), ((ColorDrawable) background.getDrawable()).getColor());
  }

  @Test public void lockedPaperWithoutProAsksForAPurchaseAndChangesNothing() {
    PapersActivity papers = open();
    Paper before = Settings.INSTANCE.getSelectedPaper(papers);
    tap(papers, 2);
    // Without Pro, position 2 only shows toast R.string.gf. No dialog opens and the selected paper
    // stays the same.
    assertEquals(papers.getString(R.string.gf), ShadowToast.getTextOfLatestToast());
    assertNull(ShadowDialog.getLatestDialog());
    assertEquals(before, Settings.INSTANCE.getSelectedPaper(papers));
  }

  @Test public void withProTheCustomPaperTakesAValidColourCode() {
    BillingStore.markPurchased(BillingDelegate.PRODUCT_ID, true);
    PapersActivity papers = open();
    tap(papers, 2);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    EditText input = dialog.findViewById(R.id.ct);
    // An invalid code sets the error "ERROR" on R.id.cw. The trailing newline in "#123456\n" is
    // dropped before saving, and the saved current paper also becomes the selected one.
    input.setText("not a colour");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("ERROR", ((TextInputLayout) dialog.findViewById(R.id.cw)).getError().toString());

    input.setText("#123456\n");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("#123456", Settings.INSTANCE.getCurrentPaper(papers).resource);
    assertEquals(Settings.INSTANCE.getCurrentPaper(papers), Settings.INSTANCE.getSelectedPaper(papers));
  }

  @Test public void customPaperPicksAPictureAndReportsOneThatCantBeRead() {
    BillingStore.markPurchased(BillingDelegate.PRODUCT_ID, true);
    shadowOf(TestSupport.app()).grantPermissions(PermissionGroups.REQUIRED);
    PapersActivity papers = open();
    tap(papers, 2);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult chooser = shadowOf(papers).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
    assertEquals(1, chooser.requestCode);

    File missing = new File(papers.getCacheDir(), "missing.png");
    // A result pointing at a file that does not exist leads to toast R.string.gv. It appears
    // asynchronously, hence the wait.
    papers.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
    TestSupport.idleUntil(() -> papers.getString(R.string.gv).equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test public void customPaperLoadsAUrlAsTypedAndDropsItWhenTheScreenCloses() throws Exception {
    List<String> requests = new CopyOnWriteArrayList<>();
    CountDownLatch answer = new CountDownLatch(1);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Records the path, then blocks on the latch until the test lets it answer, so the request is
    // still in flight when the screen closes.
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().getPath());
      try {
        answer.await();
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      exchange.sendResponseHeaders(200, 1);
      exchange.getResponseBody().write('x');
      exchange.close();
    });
    server.start();
    try {
      BillingStore.markPurchased(BillingDelegate.PRODUCT_ID, true);
      ActivityController<PapersActivity> controller = Robolectric.buildActivity(PapersActivity.class).setup();
      PapersActivity papers = controller.get();
      shadowOf(Looper.getMainLooper()).idle();
      Paper before = Settings.INSTANCE.getSelectedPaper(papers);
      tap(papers, 2);
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      ((EditText) dialog.findViewById(R.id.ct)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/Paper.PNG");
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      TestSupport.idleUntil(() -> !requests.isEmpty());
      // The path reaches the server exactly as typed, including the upper-case extension.
      assertEquals("/Paper.PNG", requests.get(0));

      // The screen is destroyed before the answer is released. After 1 s the selection is
      // unchanged, so the late result is dropped.
      controller.pause().stop().destroy();
      answer.countDown();
      TestSupport.idleFor(1000);
      assertEquals(before, Settings.INSTANCE.getSelectedPaper(papers));
    } finally {
      // Runs even if an assertion fails, and stops the server with no delay.
      server.stop(0);
    }
  }

  @Test public void canUseLocksOnlyTheCustomPaper() {
    PapersActivity papers = open();
    Paper custom = Settings.INSTANCE.getCurrentPaper(papers);
    // Without Pro, only the custom paper is refused and an ordinary colour paper is allowed. After
    // the purchase, the custom paper is allowed too.
    assertFalse(Settings.INSTANCE.canUse(papers, custom));
    assertTrue(Settings.INSTANCE.canUse(papers, Paper.fromString("Mint", "#dff2e6")));
    BillingStore.markPurchased(BillingDelegate.PRODUCT_ID, true);
    assertTrue(Settings.INSTANCE.canUse(papers, custom));
  }

  @Test public void darkWhenAtLeast45PercentOfThePixelsAreDark() {
    Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    assertFalse(PapersActivity.isDarkBitmap(bitmap));
    // Of the 10x10 = 100 pixels, 45 are set to grey 149, which counts as dark. Index 44 is pixel
    // (4, 4); raising it to 150 leaves 44 dark pixels, so the bitmap is no longer dark.
    for (int i = 0; i < 45; i++) bitmap.setPixel(i % 10, i / 10, Color.rgb(149, 149, 149));
    assertTrue(PapersActivity.isDarkBitmap(bitmap));
    bitmap.setPixel(4, 4, Color.rgb(150, 150, 150));
    assertFalse(PapersActivity.isDarkBitmap(bitmap));
  }
}
