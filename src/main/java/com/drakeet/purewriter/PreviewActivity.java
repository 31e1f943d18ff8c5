/*
 * Shows a read-only preview of a title and body that a caller hands over through Companion.start,
 * which fills the static store before launching the activity. onCreate binds the views and makes
 * them unfocusable, then shows either the title field or a spacer in its place. onPostCreate
 * renders the body and applies the saved night preference. The options menu adds a night switch
 * and two save actions. The switch saves "preview_night" and recolors the screen. One save action
 * writes the layout as a PNG picture and the other writes a .txt file, and each offers a Snackbar
 * action to open or share the result. The store is static, so each start replaces what any later
 * instance reads.
 */
package com.drakeet.purewriter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.glomadrian.materialanimatedswitch.MaterialAnimatedSwitch;

import java.io.File;
import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class PreviewActivity extends ViewCacheActivity implements MaterialAnimatedSwitch.OnCheckedChangeListener {
    /**
     * Callers use this instance as PreviewActivity.companion.start(...); the marker constructor
     * only forwards to the private one.
     */
    public static final PreviewActivity.Companion companion = new PreviewActivity.Companion(null);
    // Holds the title and content handed over by Companion.start
    private static PreviewStore store = PreviewStore.companion.create();
    private ViewGroup rootLayout;
    private EditText titleEdit;
    private ContentTextView contentView;
    private Space emptyView;
    private NestedScrollView scrollView;
    private MaterialAnimatedSwitch switchView;
    /**
     * Read from preferences in onPostCreate, and read again in onCreateOptionsMenu to set the
     * switch's starting position.
     */
    private boolean nightMode;
    /**
     * Created on first use by findCachedViewById and maps view ids to the views found for them.
     */
    private HashMap viewCache;

    public static final PreviewStore getStore() {
        return store;
    }

    /**
     * Static accessor that the Runnable posted in onCreateOptionsMenu uses to reach the switch
     * field.
     */
    public static final MaterialAnimatedSwitch getSwitchView(PreviewActivity activity) {
        return activity.switchView;
    }

    /**
     * Companion.storeContent replaces the whole store on each start, which discards the previous
     * title and content.
     */
    public static final void setStore(PreviewStore v){
        PreviewActivity.store = v;
    }

    protected final EditText getTitleEdit() {
        return this.titleEdit;
    }

    protected final Space getEmptyView() {
        return this.emptyView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from getLayoutId, so an override must still contain the ids looked up
        // below; any of them may be null, and most uses below check for that.
        this.setContentView(this.getLayoutId());
        (new ThemeDelegate()).bind(this, true);
        this.rootLayout = this.findViewById(R.id.h6);
        this.titleEdit = this.findViewById(R.id.hd);
        this.contentView = this.findViewById(R.id.b4);
        this.emptyView = this.findViewById(R.id.hm);
        this.scrollView = this.findViewById(R.id.fc);
        // The preview is read-only: neither the title nor the body can take focus, so no keyboard
        // appears.
        this.disableFocus();
        // A null or empty title hides the title field and shows the spacer instead. A non-empty
        // title first gets the writer's text layout and then becomes visible with its text.
        String title = (String)store.get("title");
        if(!TextUtils.isEmpty(title)) {
            if(this.titleEdit != null) {
                WriterDelegate.Companion.applyTextLayout(this, this.titleEdit);
                ViewUtils.setVisible(this.titleEdit, true);
                this.titleEdit.setText(title);
            }

            if(this.emptyView != null) {
                ViewUtils.setVisible(this.emptyView, false);
            }
        } else {
            if(this.titleEdit != null) {
                ViewUtils.setVisible(this.titleEdit, false);
            }

            if(this.emptyView != null) {
                ViewUtils.setVisible(this.emptyView, true);
            }
        }

        if(this.contentView != null) {
            // Body text size follows the global setting for this context.
            this.contentView.setTextSize(Settings.INSTANCE.textSize(this));
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A null content leaves the body view as inflated; an empty string reaches setContent and
        // hides it.
        String content = (String)store.get("content");
        if(content != null) {
            this.setContent(content);
        }

        SharedPreferences preferences = AppPrefs.shared(this);
        // The default applies until the switch has been toggled at least once, since only
        // onCheckedChanged writes the key.
        boolean defaultNightMode = DefaultSettings.getDefaultNightMode();
        this.nightMode = preferences.getBoolean("preview_night", defaultNightMode);
        this.applyTheme(this.nightMode);
    }

    /**
     * Non-empty text makes the body visible and is drawn by TextRenderer; empty text hides the
     * body. Nothing happens without a body view.
     */
    protected void setContent(String content) {
        if(this.contentView != null) {
            if(!TextUtils.isEmpty(content)) {
                ViewUtils.setVisible(this.contentView, true);
                TextRenderer.INSTANCE.render(content, this.contentView);
            } else {
                ViewUtils.setVisible(this.contentView, false);
            }

        }
    }

    private final void disableFocus() {
        if(this.titleEdit != null) {
            this.titleEdit.clearFocus();
            this.titleEdit.setFocusable(false);
        }

        if(this.contentView != null) {
            this.contentView.clearFocus();
            this.contentView.setFocusable(false);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.f, menu);
        MenuItem item = menu.findItem(R.id.dn);
        item.setActionView(R.layout.d8);
        this.switchView = item.getActionView().findViewById(R.id.gz);
        // The switch is toggled once when night mode is on; the toggle is posted, so it runs after
        // the listener below has been registered.
        if(this.nightMode) {
            this.switchView.post(new Runnable() {
                @Override
                public final void run() {
                    PreviewActivity.getSwitchView(PreviewActivity.this).toggle();
                }
            });
        }

        this.switchView.setOnCheckedChangeListener(this);
        item = menu.findItem(R.id.f4);
        // The picture item's title gets an arrow prefix, and the text-export item is made visible
        // here.
        item.setTitle("\u2192 " + this.getString(R.string.e3));
        item = menu.findItem(R.id.f5);
        item.setVisible(true);
        return true;
    }


    /**
     * Picks one of two colour sets for background, title and body; called at startup and on every
     * switch change.
     */
    protected void applyTheme(boolean nightMode) {
        if(nightMode) {
            if(this.rootLayout != null) {
                rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.eo));
            }

            if(this.titleEdit != null) {
                titleEdit.setTextColor(ContextCompat.getColor(this, R.color.eb));
            }

            if(this.contentView != null) {
                contentView.setTextColor(ContextCompat.getColor(this, R.color.bt));
            }
        } else {
            if(this.rootLayout != null) {
                rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.en));
            }

            if(this.titleEdit != null) {
                titleEdit.setTextColor(ContextCompat.getColor(this, R.color.ea));
            }

            if(this.contentView != null) {
                this.contentView.setTextColor(ContextCompat.getColor(this, R.color.bs));
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int height;
        // Picture export draws the whole root layout into a bitmap of its current size, passing
        // height before width. A null bitmap is reported as text too long, and nothing is saved.
        if(item.getItemId() == R.id.f4) {
            height = this.rootLayout.getHeight();
            Bitmap bitmap = BitmapUtils.createBitmap(this.rootLayout, height, this.rootLayout.getWidth());
            if(bitmap == null) {
                Toasts.show(this, "Sorry! Your text is too long to create a picture");
                return true;
            }

            // The millisecond timestamp keeps names distinct unless two saves fall in the same
            // millisecond.
            String fileName = "PureWriter-" + System.currentTimeMillis() + ".png";
            // The picture is already written and media-scanned when the Snackbar shows; its action
            // only opens the saved file.
            final Intent shareIntent = this.createPictureIntent(this, fileName, bitmap);
            Snackbar snackBar = Snackbar.make(this.scrollView, R.string.cj, Snackbar.LENGTH_LONG);
            snackBar.setAction(R.string.dm, new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    PreviewActivity.this.startActivity(shareIntent);
                }
            }).show();
            ((TextView)snackBar.getView().findViewById(android.support.design.R.id.snackbar_action)).setTextColor(Color.WHITE);
            // Logs a custom analytics event recording that a picture was saved.
            Answers.getInstance().logCustom((new CustomEvent("Saved As")).putCustomAttribute("Menu", "Picture"));
        } else if(item.getItemId() == R.id.f5) {
            // Text export takes the title as displayed and the body's exported text and saves them
            // with a txt suffix.
            String title = EditTexts.getText(this.titleEdit);
            String text = Strings.exportedText(this.contentView, true);
            this.exportFile(title, text, "txt");
        }

        return true;
    }

    /**
     * Order: replace an empty title with a default string, ensure the folder, pick an unused name,
     * write, then offer sharing. A failed write shows an error dialog and returns before any
     * Snackbar or event.
     */
    public final void exportFile(String valTitle, String content, String suffix) {
        if(valTitle.length() == 0) {
            valTitle = this.getString(R.string.h3);
        }

        // The folder name is the platform's documents directory name plus a subfolder, relative to
        // the file store.
        String path = Environment.DIRECTORY_DOCUMENTS + "/PureWriter";
        FileStore storage = FileStorages.getFileStore();
        storage.ensureDir(path, false);
        // Illegal filename characters are removed before liftAvailableFileName encodes and numbers
        // the name, and numbering starts with no suffix number.
        String fileName = this.liftAvailableFileName(storage, path, FileNames.removedIllegals(valTitle), suffix, 0);

        try {
            storage.writeText(path, fileName, content);
        } catch (Exception e) {
            StringBuilder builder = (new StringBuilder()).append("ERROR: ");
            Throwable cause = e.getCause();
            // The cause's message wins over the exception's own. For example, a wrapped cause with
            // message "x" yields "ERROR: x". If both messages are null, StringBuilder appends
            // "ERROR: null".
            String message = cause != null?cause.getMessage():null;
            if(message == null) {
                message = e.getMessage();
            }

            ErrorDialogs.show(this, builder.append(message).toString());
            return;
        }

        File file = storage.getFile(path, fileName);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        // The file is shared through a URI from FileIntents, and the chooser is built only when
        // the action is tapped; a failure to start it is printed and ignored.
        intent.putExtra(Intent.EXTRA_STREAM, FileIntents.getUriForFile(this, file));
        Snackbar snackBar = Snackbar.make(this.scrollView, this.getString(R.string.ev) + ": " + file.getPath(), Snackbar.LENGTH_LONG);
        snackBar.setAction(R.string.f2, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    PreviewActivity.this.startActivity(Intent.createChooser(intent, PreviewActivity.this.getString(R.string.f0)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).show();
        TextView action = (TextView)snackBar.getView().findViewById(android.support.design.R.id.snackbar_action);
        TextView text = (TextView)snackBar.getView().findViewById(android.support.design.R.id.snackbar_text);
        action.setTextColor(Color.WHITE);
        action.setTypeface(Typeface.DEFAULT_BOLD);
        // Up to six lines, so a long saved path stays readable.
        text.setMaxLines(6);
        Answers.getInstance().logCustom((new CustomEvent("Saved As")).putCustomAttribute("Menu", suffix));
    }


    // Appends "(i)" to the encoded name, counting up until no such file exists in path
    private final String liftAvailableFileName(FileStore storage, String path, String name, String suffix, int i) {
        // Trace for name "a" and suffix "txt": i=0 checks "a.txt"; if that is taken, i=1 checks
        // "a(1).txt", then "a(2).txt", and so on. The first free name is returned, and each taken
        // name adds one level of recursion.
        String number = "";
        if(i != 0) {
            number = "(" + i + ")";
        }

        String encoded = TextUtils.htmlEncode(name);
        // Only the candidate is encoded. The raw name is passed to the next call, so it is never
        // encoded twice; "a&b" becomes "a&amp;b" exactly once.
        if(storage.exists(path, encoded + number + "." + suffix)) {
            return this.liftAvailableFileName(storage, path, name, suffix, i + 1);
        } else {
            encoded = TextUtils.htmlEncode(name);
            return encoded + number + "." + suffix;
        }
    }

    private final Intent createPictureIntent(Context context, String name, Bitmap bitmap) {
        FileStore storage = FileStorages.getFileStore();
        // The media scanner broadcast asks the system to index the new file, so gallery apps can
        // list it.
        String path = Room.PICTURE_DIRECTORY;
        storage.ensureDir(path, false);
        storage.saveBitmap(path, name, bitmap);
        File file = storage.getFile(path, name);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        FileIntents.addFileData(context, intent, "image/*", file, true);
        return intent;
    }

    @Override
    public void onCheckedChanged(boolean isChecked) {
        SharedPreferences preferences = AppPrefs.shared(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preview_night", isChecked);
        editor.apply();
        this.applyTheme(isChecked);
    }

    public int getLayoutId() {
        return R.layout.aa;
    }

    @Override
    public View findCachedViewById(int id) {
        // A null result from findViewById is stored, but it is looked up again on the next call,
        // because a null entry reads the same as a missing one.
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(Integer.valueOf(id));
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    public static final class Companion {
        /**
         * Synchronized on the companion instance, so concurrent starts cannot interleave puts;
         * each call builds a fresh store holding only this title and content.
         */
        protected final synchronized void storeContent(String title, String content) {
            PreviewActivity.setStore(new PreviewStore());
            PreviewActivity.getStore().put("title", title);
            PreviewActivity.getStore().put("content", content);
        }

        /**
         * The store is filled before the launch because the new activity reads it in onCreate and
         * onPostCreate.
         */
        public final void start(Context context, String title, String content) {
            this.storeContent(title, content);
            context.startActivity(new Intent(context, PreviewActivity.class));
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
