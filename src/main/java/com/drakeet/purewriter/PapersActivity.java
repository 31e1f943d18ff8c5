/*
 * Presents a list of writing backgrounds ("papers") and saves whichever one the user taps as the
 * selected paper. onCreate builds the list from three fixed entries, named colours from resource
 * arrays and three image URLs, and PaperAdapter shows each one and routes taps to selectPaper. The
 * entry at position 2 is the custom paper. It opens an edit dialog once BillingDelegate reports a
 * purchase, and onProductPurchased reopens that flow. A custom paper comes from a typed colour
 * code, a typed http URL or a picked image file. Images are loaded off the main thread and
 * classified by isDarkBitmap before saving.
 */
package com.drakeet.purewriter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.arch.lifecycle.Lifecycle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.CustomEvent;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import java.io.File;
import java.util.concurrent.ExecutionException;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import me.drakeet.multitype.ItemViewBinder;

public class PapersActivity extends BaseActivity
    implements BillingDelegate.PurchaseCallback {

  private TextInputLayout inputLayout;
  private EditText editText;
  /**
   * Display name given to every user-made paper; loaded from a string resource in onCreate before
   * any dialog can use it.
   */
  private String customPaperName;
  /**
   * Set by selectPaper so that finish knows to play the exit animation.
   */
  private boolean paperChanged = false;
  /**
   * The stored custom paper; showEditDialog prefills its text field from this paper's resource.
   */
  private Paper currentPaper;
  /**
   * Read once in onCreate; bind compares each item with it to decide which title gets the check
   * mark.
   */
  private Paper selectedPaper;
  /**
   * Marks a purchase started from the custom item, so onProductPurchased opens the editor only for
   * that purchase.
   */
  private boolean waitingForPurchase;
  private BillingDelegate billingDelegate;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.a9);
    ThemeDelegate themeDelegate = new ThemeDelegate();
    themeDelegate.setNightMode(true);
    themeDelegate.attach(this);
    customPaperName = getString(R.string.ba);
    super.setupToolbar();
    selectedPaper = Settings.INSTANCE.getSelectedPaper(this);
    currentPaper = Settings.INSTANCE.getCurrentPaper(this);
    recyclerView.setHasFixedSize(true);

    adapter.register(Paper.class, new PaperAdapter());

    // The order matters: index 2 must hold the custom paper, because PaperViewHolder picks out
    // that item by adapter position.
    papers.add(Paper.createDefault(this));
    papers.add(Paper.createEmpty(this));
    papers.add(Settings.INSTANCE.getCurrentPaper(this));
    String[] names = getResources().getStringArray(R.array.e);
    String[] hexColors = getResources().getStringArray(R.array.f);
    // hexColors must have at least as many entries as names, or indexing it throws.
    for (int i = 0; i < names.length; i++) {
      papers.add(Paper.fromString(names[i], hexColors[i]));
    }

    // Each insert goes into the growing list, so later indices shift. With n names the list holds
    // 3+n entries here, so this add needs n >= 2 and the add at index 10 needs 5+n >= 10, i.e. n
    // >= 5. The third argument is the flag that bind turns into black title text when true.
    papers.add(5, Paper.fromUrl("Picture from unsplash.com",
        "https://ws1.sinaimg.cn/large/86e2ff85gy1fu2lljr1zqj21hc0zkwjg.jpg", false));
    papers.add(6, Paper.fromUrl("Picture from unsplash.com",
        "https://ws1.sinaimg.cn/large/86e2ff85gy1fu2m5gvnx7j20k01544qp.jpg", true));
    papers.add(10, Paper.fromUrl("Picture from unsplash.com",
        "https://ws1.sinaimg.cn/large/86e2ff85gy1fu2llx2p0oj21ha0zkjud.jpg", true));
    adapter.notifyDataSetChanged();
    applyTheme(false);

    // Registers this activity as the PurchaseCallback so purchase results reach
    // onProductPurchased.
    billingDelegate = BillingDelegate.attach(this, this);
  }

  @Override protected void onThemeChanged(boolean nightMode) {
    setStatusBarStyle(false);
  }

  @Override protected void onPause() {
    PageTracker.INSTANCE.stop(this);
    super.onPause();
    Analytics.INSTANCE.onPause(this);
  }

  @Override public void finish() {
    super.finish();
    // The custom exit animation is used only after a paper was actually selected.
    if (paperChanged)
      overridePendingTransition(0, R.anim.v);
  }

  @Override public void onProductPurchased(String productId) {
    // Clearing the flag first means a later purchase callback cannot reopen the dialog.
    if (waitingForPurchase) {
      waitingForPurchase = false;
      showEditDialog(this);
    }
  }

  @SuppressLint("CheckResult")
  private void showEditDialog(Context context) {
    // The purchase callback can arrive while the activity is closing, when showing a dialog would
    // fail.
    if (isFinishing())
      return;
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    AlertDialog dialog = builder
        .setView(R.layout.az)
        .setTitle(customPaperName)
        .setPositiveButton(R.string.cz, null)
        .setNegativeButton(android.R.string.cancel, null)
        .setNeutralButton(R.string.ak, (dialogInterface, which) -> onPickClicked(dialogInterface, which))
        .show();

    // Buttons and layout views exist only after show() has built the dialog.
    Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    neutralButton.setTypeface(Typeface.DEFAULT_BOLD);
    // The null positive listener given to the builder is replaced here, so the button no longer
    // auto-dismisses and invalid input keeps the dialog open for the error message.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
        view -> onSaveClicked(context, dialog, view));

    //noinspection ConstantConditions
    editText = dialog.findViewById(R.id.ct);
    inputLayout = dialog.findViewById(R.id.cw);
    // Paths of picked image files are not put in the field; colour codes and URLs are, with the
    // cursor placed at the end.
    if (!currentPaper.resource.startsWith("/")) {
      editText.setText(currentPaper.resource);
      editText.setSelection(editText.length());
    }
  }

  private void onPickClicked(DialogInterface dialog, int which) {
    pickImage();
  }

  private void onSaveClicked(Context context, AlertDialog dialog, View view) {
    // Input is trimmed and stripped of newlines; a colour code is lowercased before validation. A
    // valid value is stored like the built-in colour entries.
    String input =
        EditTexts.getText(editText).trim().replace("\n", "");
    if (PaperNames.isValid(input.toLowerCase())) {
      Paper paper = Paper.fromString(customPaperName, input.toLowerCase());
      Settings.INSTANCE.save(context, paper);
      selectPaper(context, paper);

    } else if (input.startsWith("http")) {
      // Downloads a small bitmap on the io scheduler, classifies it, then saves on the main
      // thread. AutoDispose drops the result at ON_DESTROY, and any failure's message is shown on
      // the input layout.
      Single.fromCallable(() -> loadBitmapFromUrl(context, input))
          .map(PapersActivity::isDarkBitmap)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
          .subscribe(dark -> saveUrlPaper(input, context, dialog, dark),
              this::showError);

    } else {
      inputLayout.setError("ERROR");
      inputLayout.requestFocus();
    }
  }

  /**
   * Blocks on get(), so it must run off the main thread. The 200 by 200 target keeps the pixel
   * scan in isDarkBitmap small.
   */
  private static Bitmap loadBitmapFromUrl(Context context, String url)
      throws InterruptedException, ExecutionException {
    return (Glide.with(context)
        .asBitmap()
        .load(url)
        .submit(200, 200)
        .get());
  }

  private void saveUrlPaper(String url, Context context, AlertDialog dialog, Boolean dark) {
    // The stored flag is the negation of isDarkBitmap, so a dark image gets white title text in
    // bind.
    Paper paper = Paper.fromUrl(customPaperName, url, !dark);
    Settings.INSTANCE.save(context, paper);
    selectPaper(context, paper);
    dialog.dismiss();
  }

  private void showError(Throwable throwable) {
    inputLayout.setError("ERROR: " + throwable.getMessage());
    inputLayout.requestFocus();
  }

  private void pickImage() {
    // Without storage permission only the request is made; no picker opens on this call.
    if (!StoragePermissions.isGranted(this)) {
      StoragePermissions.requestIfNeeded(this);
    } else {
      Intent intent = new Intent();
      intent.setType("image/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      String title = getString(R.string.ez);
      Intent intentChooser = Intent.createChooser(intent, title);
      // Request code 1 is the one onActivityResult checks for.
      startActivityForResult(intentChooser, 1);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // If the selection didn't work
    if (resultCode != RESULT_OK)
      return;
    if (requestCode == 1) {
      // Get the file's content URI from the incoming Intent
      Uri uri = data.getData();
      // A content URI that cannot be resolved to a file path gets a toast instead of a paper.
      String path = UriUtils.getPath(this, uri);
      if (path != null)
        onImagePicked(path);
      else
        Toasts.show(this, R.string.gv);
    }
  }

  private Bitmap loadBitmapFromFile(String path)
      throws InterruptedException, ExecutionException {
    return (Glide.with(this)
        .asBitmap()
        .load(new File(path))
        .submit(200, 200)
        .get());
  }

  private void onImagePicked(String path) {
    // Uses the same load-and-classify pipeline as the URL branch, reading from a local file; any
    // failure shows a toast.
    Single.fromCallable(() -> loadBitmapFromFile(path))
        .map(PapersActivity::isDarkBitmap)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
        .subscribe(dark -> savePickedPaper(path, dark), throwable -> Toasts.show(this, R.string.gv));
  }

  private void savePickedPaper(String path, Boolean dark) {
    Paper paper = Paper.fromUrl(customPaperName, path, !dark);
    Settings.INSTANCE.save(this, paper);
    selectPaper(PapersActivity.this, paper);
  }

  private void selectPaper(Context context, Paper paper) {
    // When canUse rejects the paper, nothing is selected or posted and paperChanged keeps its
    // value, although callers have already saved the paper.
    if (Settings.INSTANCE.canUse(context, paper)) {
      Settings.INSTANCE.setSelectedPaper(context, paper);
      RxBus.INSTANCE.post(new PaperSelectedEvent(paper));
      paperChanged = true;
      PaperWidget.updateWidgets(this);
      Answers.getInstance().logCustom(new CustomEvent("Paper")
          .putCustomAttribute("name", paper.name)
          .putCustomAttribute("resource", paper.resource));
    }
  }

  // Dark when at least 45% of the pixels have a luma below 150.
  public static boolean isDarkBitmap(Bitmap bitmap) {
    // Threshold example: a 200 by 200 bitmap has 40,000 pixels, so at least 18,000 must fall below
    // the luma cutoff.
    final float startX = bitmap.getWidth() * bitmap.getHeight() * 0.45F;
    // Holds one int per pixel, so memory grows with bitmap area.
    final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    int count = 0;
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    for (int curColor : pixels) {
      int r = Color.red(curColor);
      int g = Color.green(curColor);
      int b = Color.blue(curColor);
      // Weighted luma: white gives 255 and is light, mid grey 128 gives 128 and is dark, and pure
      // red 255 gives about 76.2 and is dark. The added zeros have no effect.
      double sum = r * 0.299 + 0 +
          g * 0.587 + 0 +
          b * 0.114 + 0;
      if (sum < 150) {
        count++;
      }
    }
    return count >= startX;
  }

  class PaperAdapter extends ItemViewBinder<Paper, PaperAdapter.PaperViewHolder> {

    @Override protected PaperViewHolder onCreateViewHolder(LayoutInflater inflater,
        ViewGroup parent) {
      View root = inflater.inflate(R.layout.bg, parent, false);
      return new PaperViewHolder(root);
    }

    @Override protected void onBindViewHolder(PaperViewHolder holder, Paper paper) {
      holder.bind(paper);
    }

    /**
     * Keeps the bound paper so that a click selects the item currently shown.
     */
    class PaperViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

      private Paper paper;
      private ImageView icon;
      private TextView title;

      PaperViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.cr);
        title = itemView.findViewById(android.R.id.title);
        itemView.setOnClickListener(this);
      }

      @Override public void onClick(View view) {
        // The third item is the editable custom paper.
        if (getAdapterPosition() == 2) {
          onLockedClick(view);
          return;
        }
        selectPaper(view.getContext(), paper);
      }

      private void onLockedClick(View view) {
        // When the item is not yet purchased, the flag is set before the purchase launches so that
        // onProductPurchased can continue to the dialog.
        if (billingDelegate.isPurchased()) {
          showEditDialog(view.getContext());
        } else {
          waitingForPurchase = true;
          Toasts.showLong(view.getContext(), R.string.gf);
          billingDelegate.purchase();
        }
      }

      @SuppressLint("SetTextI18n")
      void bind(Paper paper) {
        this.paper = paper;
        // The resource prefix picks how the icon is filled: "#" parses a colour, "http" loads
        // remotely and "/" loads a local file. Any other resource leaves the icon as it was.
        if (paper.resource.startsWith("#")) {
          int color = Color.parseColor(paper.resource);
          icon.setImageDrawable(new ColorDrawable(color));
        } else if (paper.resource.startsWith("http")) {
          Glide.with(PapersActivity.this)
              .load(paper.resource)
              .into(icon);
        } else if (paper.resource.startsWith("/")) {
          Glide.with(PapersActivity.this)
              .load(new File(paper.resource))
              .into(icon);
        }

        // A true dark flag gives black title text, and false gives white.
        if (paper.dark) {
          title.setTextColor(Color.BLACK);
        } else {
          title.setTextColor(Color.WHITE);
        }

        // Relies on Paper.equals to match the selected paper read in onCreate.
        if (selectedPaper.equals(paper)) {
          title.setText(paper.name + " ☑");
        } else {
          title.setText(paper.name);
        }

        // Only the custom item gets the top drawable; other items reset it to none, because
        // recycled holders may have shown the custom item before.
        if (getAdapterPosition() == 2)
          TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(title, 0, R.drawable.br, 0, 0);
        else
          TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(title, 0, 0, 0, 0);
      }
    }
  }
}
