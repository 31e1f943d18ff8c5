/*
 * Robolectric tests for the TimeMachine page of the writer, a message list with actions that send
 * messages and get replies. launch builds a WriterActivity and waits until the TimeMachine appears
 * among the pager's children and an article id is known. Messages are checked both in the store,
 * through stored, and in the page's own list, because writes and replies finish on background
 * threads. Taps on actions go through a list that the test lays out itself. tearDown clears the
 * purchase flag, the pending-backup flag and the Rx schedulers, all of which outlive a test.
 */
package com.drakeet.purewriter;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.drakeet.purewriter.messaging.Action;
import com.drakeet.purewriter.messaging.type.LikePureWriter;
import com.drakeet.purewriter.messaging.type.NotSupported;
import com.drakeet.purewriter.messaging.type.Text;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

import static com.drakeet.purewriter.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeMachineTest {

  private WriterActivity writer;
  private TimeMachine timeMachine;

  @After public void tearDown() {
    BillingStore.markPurchased(BillingDelegate.PRODUCT_ID, false);
    AutoBackupService.setBackupPending(false);
    TestSupport.endBackgroundWork();
  }

  private void launch() {
    writer = Robolectric.buildActivity(WriterActivity.class).setup().get();
    ViewGroup pager = writer.getPager();
    // The page is added to the pager asynchronously, so the search repeats on every idle until it
    // is found.
    idleUntil(() -> {
      for (int i = 0; i < pager.getChildCount(); i++) {
        if (pager.getChildAt(i) instanceof TimeMachine) timeMachine = (TimeMachine) pager.getChildAt(i);
      }
      return timeMachine != null && SettingsHolder.INSTANCE.getArticleId() != null;
    });
  }

  private static List<Message> stored() {
    List<Message> messages = new ArrayList<>(Room.getInstance().getMessageStore().getMessagesSince(0).blockingGet());
    // The store returns the newest first; reversing puts the guide, the first message, at index 0.
    java.util.Collections.reverse(messages);
    return messages;
  }

  private static String text(Message message) {
    // Only Text payloads can be read here; any other type fails the cast.
    return ((Text) message.getPayload()).getText();
  }

  private List<?> actions() {
    RecyclerView list = timeMachine.findViewById(R.id.h);
    return ((MultiTypeAdapter) list.getAdapter()).getItems();
  }

  private void tapAction(int nameRes) {
    RecyclerView list = timeMachine.findViewById(R.id.h);
    list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    // A width of 4000 px lays out every action, so each has a view holder to click.
    list.layout(0, 0, 4000, 100);
    for (int i = 0; i < actions().size(); i++) {
      // Every action with a matching name is clicked, not only the first.
      if (((Action) actions().get(i)).nameRes == nameRes) {
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
      }
    }
  }

  @Test public void wordCountReplyCountsTheArticlesOutsideTheTrash() {
    Room.getInstance().getArticleDao().insert(TestSupport.article("a", "T", "abc de", "Default", 1));
    // The second article is in the trash and must not be counted.
    Room.getInstance().getArticleDao().insert(TestSupport.article("t", "T", "zzzz", "PW_Trash", 1));
    launch();
    // The guide is sent first, so its arrival means the page is ready for actions.
    idleUntil(() -> stored().size() == 1);
    tapAction(R.string.wordCount);
    idleUntil(() -> stored().size() == 3);
    List<Message> messages = stored();
    assertEquals("Word count", text(messages.get(1)));
    assertTrue(messages.get(1).isOutgoing());
    // The default word count mode counts characters other than spaces: "abc de" gives 3 + 2 = 5,
    // while the trashed "zzzz" would have made it 9.
    assertEquals("Word count: 5", text(messages.get(2)));
    assertFalse(messages.get(2).isOutgoing());
    assertEquals(3, timeMachine.getMessages().size());
    // Binder indices of registerBinders: the tapped action is ActionMessageBinder(true), the
    // reply TextMessageBinder(false).
    RecyclerView.Adapter<?> adapter = timeMachine.getRecyclerView().getAdapter();
    assertEquals(2, adapter.getItemViewType(1));
    assertEquals(1, adapter.getItemViewType(2));
  }

  @Test public void guideIsSentOnceAndCopyDateCopiesToday() {
    launch();
    idleUntil(() -> stored().size() == 1);
    assertEquals(writer.getString(R.string.timeMachineGuide), text(stored().get(0)));
    // A second launch must not send the guide again.
    launch();
    // There is no condition to wait for when nothing should happen, so the test idles for half a
    // second and then checks that no second guide arrived.
    TestSupport.idleFor(500);
    assertEquals(1, stored().size());

    tapAction(R.string.copyDate);
    idleUntil(() -> stored().size() == 3);
    String today = DateFormat.getDateInstance().format(new Date());
    // The reply follows the outgoing action message, hence index 2, after the guide and the
    // action.
    assertEquals("Date: " + today, text(stored().get(2)));
    ClipboardManager clipboard = (ClipboardManager) writer.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(today, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void inputOpensSendsTypedTextAndClosesWhenEmpty() {
    launch();
    idleUntil(() -> stored().size() == 1);
    View send = timeMachine.findViewById(R.id.ey);
    android.widget.EditText input = timeMachine.findViewById(R.id.cx);
    // The first click only opens the input, and sends nothing.
    send.performClick();
    assertEquals(View.VISIBLE, input.getVisibility());
    input.setText("hello there");
    send.performClick();
    idleUntil(() -> stored().size() == 2);
    assertEquals("hello there", text(stored().get(1)));
    assertEquals("", input.getText().toString());
    // A click with an empty input closes the input instead of sending.
    send.performClick();
    assertEquals(View.INVISIBLE, input.getVisibility());
    // Sending a message flags a backup as pending.
    assertTrue(AutoBackupService.isBackupPending());
  }

  @Test public void pagesLoadNewestFirstThenOlderAndAreMarkedDelivered() {
    List<Message> old = new ArrayList<>();
    // The 25 messages have times 1 to 25, so n25 is the newest.
    for (int i = 1; i <= 25; i++) old.add(new Message("m" + i, "default", "Text", new Text("n" + i), i, 0, null));
    Room.getInstance().getMessageStore().saveMessages(old);
    launch();
    idleUntil(() -> timeMachine.getMessages().size() >= 20);
    // The first page holds the 20 newest messages, n6 to n25, oldest first.
    assertEquals("n6", text(timeMachine.getMessages().get(0)));
    assertEquals("n25", text(timeMachine.getMessages().get(19)));
    RecyclerView list = timeMachine.getRecyclerView();
    list.scrollToPosition(19);
    list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 400, 200);
    // Scrolling far up reaches the top of the list, which loads the older page with n1 to n5.
    list.scrollBy(0, -100000);
    idleUntil(() -> timeMachine.getMessages().size() >= 25);
    assertEquals("n1", text(timeMachine.getMessages().get(0)));
    // Loaded messages are updated in the store in the background, so the test waits for the status
    // it expects.
    idleUntil(() -> Room.getInstance().getMessageStore().getMessagesBefore(1, 2).blockingGet().get(0).getStatus() == 1);
  }

  @Test public void menuCopiesAndDeletesAMessage() {
    launch();
    idleUntil(() -> timeMachine.getMessages().size() == 1);
    Message guide = timeMachine.getMessages().get(0);
    timeMachine.onMessageLongClick(timeMachine, guide);
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    // Menu item 0 copies the text of the message.
    shadowOf(menu.getListView()).performItemClick(0);
    ClipboardManager clipboard = (ClipboardManager) writer.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(text(guide), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    timeMachine.onMessageLongClick(timeMachine, guide);
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idleUntil(() -> stored().isEmpty() && timeMachine.getMessages().isEmpty());
  }

  @Test public void payloadsRoundTripByType() {
    Room.getInstance().getMessageStore().addMessages(
        new Message("1", "u", "Text", new Text("plain"), 1, 1, null),
        new Message("2", "u", "LikePureWriter", new LikePureWriter("liked"), 2, 1, null),
        new Message("3", "u", "Other", new NotSupported("x"), 3, 1, null));
    List<Message> messages = stored();
    assertEquals(new Text("plain"), messages.get(0).getPayload());
    assertEquals(new LikePureWriter("liked"), messages.get(1).getPayload());
    assertTrue(messages.get(2).getPayload() instanceof NotSupported);
  }

  @Test public void guideStaysOnABridgeEventAndMosaicLeavesOnPurchase() {
    launch();
    // The bridge event must leave the guide action in the list.
    RxBus.INSTANCE.post(new ActionBridgeEvent());
    shadowOf(writer.getMainLooper()).idle();
    List<Integer> names = new ArrayList<>();
    for (Object action : actions()) names.add(((Action) action).nameRes);
    // Before a purchase, the actions are expected in this exact order, with pureMosaic last.
    assertEquals(Arrays.asList(R.string.copyDate, R.string.messageGuide, R.string.wordCount, R.string.pureMosaic), names);
    BillingStore.markPurchased(BillingDelegate.PRODUCT_ID, true);
    writer.getBilling().purchase();
    // After the purchase, the list is rebuilt asynchronously and must no longer offer pureMosaic.
    idleUntil(() -> {
      for (Object action : actions()) if (((Action) action).nameRes == R.string.pureMosaic) return false;
      return true;
    });
  }
}
