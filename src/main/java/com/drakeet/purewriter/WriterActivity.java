/*
 * Builds the writing screen and keeps its title and content fields in step with the stored current
 * article. onCreate wires the views, text watchers and subscriptions. The findArticle stream
 * drives onArticleChanged, which loads an article or creates and stores a new one. show then fills
 * the fields with loading set, so the watchers neither save nor indent that text. After that,
 * every edit hands the whole title and content to ArticleSaverIntentService. RxBus events update
 * text size, alignment, paper, language and migration progress, each subscription disposed with
 * the lifecycle through AutoDispose.
 */
package com.drakeet.purewriter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drakeet.purewriter.widget.CrossViewPager;
import com.drakeet.purewriter.widget.ShortcutLayout;
import com.drakeet.purewriter.widget.SyncDrawerLayout;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import java.util.Arrays;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The main screen: the editor and the time machine in a pager, the article list in the drawer.
 * It edits the current article (the Setting row SettingsHolder.articleId) and saves every edit.
 */
public class WriterActivity extends AppCompatActivity {

  private BillingDelegate billing;
  private WriterDelegate delegate;
  private SyncDrawerLayout slidingPanel;
  private CrossViewPager pager;
  private ShortcutLayout shortcutLayout;
  private FolderView folderView;
  private EditText titleView;
  private EditText contentView;
  /**
   * The folder given to newly created articles. The folder list sets it through setFolderId; it is
   * "Default" until then.
   */
  private String folderId = "Default";
  /**
   * The article on screen. It stays null until the first findArticle emission, and save does
   * nothing while it is null.
   */
  private Article article;
  /**
   * The open article's format; the preview menu and the shortcut layout follow it.
   */
  private ArticleFormat format = ArticleFormat.PlainText;
  /**
   * True only while show sets the fields' text, so the watchers skip saving and indenting text
   * that came from storage.
   */
  private boolean loading;
  /**
   * Non-null while the migration dialog is open. It is cleared at progress 1, so a later migration
   * opens a new dialog.
   */
  private ProgressDialog migrationProgress;

  public static void start(Context context) {
    // NEW_TASK lets a context that is not an activity, such as a service, start this screen.
    context.startActivity(new Intent(context, WriterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    billing = BillingDelegate.attach(this, productId -> Timber.i("purchased %s", productId));
    setContentView(R.layout.writer);
    slidingPanel = findViewById(R.id.drawer);
    pager = findViewById(R.id.pager);
    folderView = findViewById(R.id.folder_view);
    // Inflated with the pager as parent for its layout params but left unattached; Pages adds it
    // when the pager asks.
    View editorPage = getLayoutInflater().inflate(R.layout.writer_page, pager, false);
    titleView = editorPage.findViewById(R.id.title_view);
    contentView = editorPage.findViewById(R.id.content_view);
    shortcutLayout = editorPage.findViewById(R.id.shortcut_layout);
    // Page 0 is the editor and page 1 the time machine; selectPage uses these indexes.
    pager.setAdapter(new Pages(Arrays.asList(editorPage, new TimeMachine(this))));
    delegate = WriterDelegate.Companion.create(this);
    getLifecycle().addObserver(new LowProfileDelegate(this));
    // One watcher serves both fields, so any change in either saves both texts.
    SimpleTextWatcher saver = new SimpleTextWatcher() {
      @Override public void afterTextChanged(Editable s) {
        if (!loading) save();
      }
    };
    titleView.addTextChangedListener(saver);
    contentView.addTextChangedListener(saver);
    contentView.addTextChangedListener(new SimpleTextWatcher() {
      private int paragraphStart = -1;

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An indent is recorded only when exactly one character, a newline, was just entered and
        // the indent setting is on. Pasted multi-line text, or text set during loading, records
        // -1. Typing Enter at 12 puts the newline at 12 and the indent at 13.
        boolean newLine = !loading && count == 1 && s.charAt(start) == '\n';
        paragraphStart = newLine && Settings.INSTANCE.isIndentEnabled(WriterActivity.this) ? start + 1 : -1;
      }

      /** Each new paragraph starts with the default indent. */
      @Override public void afterTextChanged(Editable s) {
        if (paragraphStart < 0) return;
        int at = paragraphStart;
        // Cleared before the insert, because the insert fires these watchers again and must not
        // lead to a second indent. The insert also triggers another save.
        paragraphStart = -1;
        s.insert(at, DefaultShortcutText.getText());
      }
    });
    slidingPanel.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
      @Override public void onDrawerOpened(View drawerView) {
        // Refreshes the folder list each time the drawer opens, so articles saved in the meantime
        // show up.
        folderView.refresh(false, false);
      }
    });
    // Applies the stored text size, title alignment and shortcut visibility once at start; the
    // RxBus subscriptions below repeat these when the settings change.
    delegate.updateTextSize();
    delegate.refreshTextLayout();
    delegate.refreshVisibility();

    AndroidLifecycleScopeProvider scope = AndroidLifecycleScopeProvider.from(this);
    // Queries on the io scheduler and delivers on the main thread. Any put or remove in Setting
    // re-emits here, and onArticleChanged ignores an unchanged id. An empty list means there is no
    // current-article row, which becomes null and leads to a new article.
    getSettingDao().findArticle()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .as(AutoDispose.autoDisposable(scope))
        .subscribe(settings -> onArticleChanged(settings.isEmpty() ? null : settings.get(0).getValue()));
    RxBus.INSTANCE.toObservable(TextSizeEvent.class).as(AutoDispose.autoDisposable(scope))
        .subscribe(event -> delegate.updateTextSize());
    RxBus.INSTANCE.toObservable(TitleAlignEvent.class).as(AutoDispose.autoDisposable(scope))
        .subscribe(event -> delegate.refreshTextLayout());
    RxBus.INSTANCE.toObservable(LanguageEvent.class).as(AutoDispose.autoDisposable(scope))
        .subscribe(event -> delegate.scheduleRecreate());
    RxBus.INSTANCE.toObservable(PaperSelectedEvent.class).as(AutoDispose.autoDisposable(scope))
        .subscribe(event -> delegate.applyPaper(event.getPaper()));
    // Only this stream is moved to the main thread with observeOn before it touches the dialog.
    RxBus.INSTANCE.toObservable(ProgressEvent.class).observeOn(AndroidSchedulers.mainThread())
        .as(AutoDispose.autoDisposable(scope))
        .subscribe(event -> onMigrationProgress(event.getProgress()));
  }

  /** The migration's progress, 0 to 1, in a dialog that closes at 1; the list then shows the new articles. */
  private void onMigrationProgress(float progress) {
    if (migrationProgress == null) {
      // Created on the first event; setMax(100) matches the progress * 100 below.
      migrationProgress = new ProgressDialogBuilder(this).setTitle(R.string.migrating).setMax(100).show();
    }
    // The cast truncates, so 0.996 shows as 99 and keeps the dialog open; only a progress of 1 or
    // more closes it.
    migrationProgress.setProgress((int) (progress * 100));
    if (progress < 1) return;
    migrationProgress.dismiss();
    migrationProgress = null;
    folderView.refresh(false, false);
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Applies the selected paper once per creation, after onStart. Later changes arrive through
    // PaperSelectedEvent.
    delegate.updateBackground(Settings.INSTANCE.getSelectedPaper(this));
  }

  @Override protected void onStop() {
    super.onStop();
    // Runs each time the screen leaves view; whether a backup actually starts is left to
    // startIfEnabled.
    AutoBackupService.Companion.startIfEnabled(this);
  }

  /** Loads the article with that id; with none, or a missing one, a new article is made. */
  private void onArticleChanged(String id) {
    // A repeat emission for the article already shown is ignored, so text being edited is not
    // reloaded over. A null id always goes on to create a new article.
    if (id != null && article != null && id.equals(article.getId())) return;
    // findById runs on the calling thread, which is the main thread when called from the
    // findArticle subscription.
    Article found = id == null ? null : Room.getInstance().getArticleDao().findById(id);
    if (found != null) {
      show(found);
      return;
    }
    long now = System.currentTimeMillis();
    // A fresh article with a random id, empty title and content and plain text format, created and
    // modified now, in the current folder.
    Article created = new Article(IdGenerator.randomId(), "", "", ArticleFormat.PlainText, now, now, folderId, null, 0);
    // The article is stored and shown before its id is written to Setting. The re-emission that
    // setArticleId causes therefore carries the id already on screen, and onArticleChanged returns
    // early.
    Room.getInstance().getArticleDao().insert(created);
    show(created);
    SettingsHolder.INSTANCE.setArticleId(created.getId());
    // Added to the drawer list directly, without a refresh.
    folderView.addArticle(created);
  }

  private void show(Article article) {
    this.article = article;
    format = article.getExtension();
    // setText fires afterTextChanged synchronously, so the flag must be raised before both calls
    // and lowered after both.
    loading = true;
    titleView.setText(article.getTitle());
    contentView.setText(article.getContent());
    loading = false;
    shortcutLayout.setFormat(format);
  }

  private void save() {
    // Sends the whole title and content under the article's id, never a diff.
    if (article == null) return;
    ArticleSaverIntentService.launcher.startSaving(this, article.getId(),
        EditTexts.getText(titleView), EditTexts.getText(contentView), format);
  }

  public void setFormat(ArticleFormat format) {
    // The same format does nothing. A change saves at once, because no text watcher fires for it.
    if (this.format == format) return;
    this.format = format;
    save();
  }

  public void setFolderId(String folderId) {
    this.folderId = folderId;
  }

  /** Shows the list of the folder just chosen. */
  public void onFolderChanged() {
    slidingPanel.openDrawer(GravityCompat.START);
  }

  public void selectPage(int page) {
    pager.setCurrentItem(page);
  }

  public String getKey() {
    return SettingsHolder.ARTICLE_KEY;
  }

  public SettingDao getSettingDao() {
    return Room.getInstance().getSettingDao();
  }

  public BillingDelegate getBilling() {
    return billing;
  }

  public WriterDelegate getWriterDelegate() {
    return delegate;
  }

  public SyncDrawerLayout getSlidingPanel() {
    return slidingPanel;
  }

  public CrossViewPager getPager() {
    return pager;
  }

  public EditText getTitleView() {
    return titleView;
  }

  public EditText getContentView() {
    return contentView;
  }

  /** The shortcut panel, shown or hidden by the settings. */
  public View getChildView() {
    return shortcutLayout;
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.writer, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    String title = EditTexts.getText(titleView);
    String content = EditTexts.getText(contentView);
    int id = item.getItemId();
    // Preview opens the Markdown preview for Markdown articles and the plain preview for every
    // other format; both receive the texts read at tap time.
    if (id == R.id.preview && format == ArticleFormat.Markdown) {
      MarkdownPreviewActivity.Companion.start(this, title, content);
    } else if (id == R.id.preview) {
      PreviewActivity.companion.start(this, title, content);
    } else if (id == R.id.papers) {
      startActivity(new Intent(this, PapersActivity.class));
    } else if (id == R.id.settings) {
      startActivity(new Intent(this, SettingsActivity.class));
    } else if (id == R.id.new_article) {
      // Removing the current-article row makes the findArticle stream emit an empty list, and
      // onArticleChanged then creates a new article.
      SettingsHolder.INSTANCE.setArticleId(null);
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwarded so that Permissions receives the results of requests made from this screen.
    Permissions.INSTANCE.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override public void onBackPressed() {
    // With the drawer open, the folder list gets the back press first, and the drawer closes only
    // when the list declines it. With the drawer shut, the activity goes back as usual.
    if (!slidingPanel.isDrawerOpen(GravityCompat.START)) {
      super.onBackPressed();
    } else if (!folderView.onBackPressed()) {
      slidingPanel.closeDrawer(GravityCompat.START);
    }
  }

  /**
   * Holds views that are built once and never recreated. isViewFromObject works because
   * instantiateItem returns the view itself as the page key.
   */
  private static final class Pages extends PagerAdapter {
    private final List<View> pages;

    Pages(List<View> pages) {
      this.pages = pages;
    }

    @Override public int getCount() {
      return pages.size();
    }

    @Override public boolean isViewFromObject(View view, Object item) {
      return view == item;
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      // The same view object is added and removed as the pager pages, so the editor keeps its text
      // and state.
      container.addView(pages.get(position));
      return pages.get(position);
    }

    @Override public void destroyItem(ViewGroup container, int position, Object item) {
      container.removeView((View) item);
    }
  }
}
