/*
 * Moves data from the old file storage into the Room database. Launcher.start checks on an I/O
 * thread whether migration has already been done; if not, it lists the old page indexes. Back on
 * the main thread, a non-empty list is passed as an intent extra to start this service.
 * onHandleIntent copies old pictures, turns each page and its history files into articles and
 * history records, and then carries over the license, shortcuts and current article. Only after
 * that does it mark the migration done, posting ProgressEvents from 0 to 1 over RxBus.
 */
package com.drakeet.purewriter;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.drakeet.purewriter.data.FileArticle;
import com.drakeet.purewriter.data.License;
import com.drakeet.purewriter.data.Shortcut;
import com.drakeet.purewriter.internal.Deprecateds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

/**
 * MigrationService migrates the old file based articles with their histories,
 * the old pictures, the license and the shortcuts into the {@link Room} database.
 *
 * @see Deprecateds#listPageIndexes(SortOrder)
 */
public final class MigrationService extends IntentService {

    /**
     * The single entry point for starting the migration; Launcher's constructor is private.
     */
    public static final Launcher INSTANCE = new Launcher();

    public MigrationService() {
        super("MigrationService");
    }

    @Override protected void onHandleIntent(Intent intent) {
        // A null intent or a missing page list returns before any progress is posted and before
        // markMigrated, so the next launch checks and starts again.
        if (intent == null) { return; }
        final ArrayList<Integer> pages = intent.getIntegerArrayListExtra(EXTRA_PAGES);
        if (pages == null) { return; }

        // 0%
        RxBus.INSTANCE.post(new ProgressEvent(0));

        // Gets the old images directory
        File internalImageDir = Environment.getExternalStoragePublicDirectory(
                Deprecateds.getAppName() + "/TextImages");

        // Migrates images if it has images
        FileStore fs = FileStorages.getFileStore();
        fs.ensureDir(Room.PICTURE_DIRECTORY, false);
        if (internalImageDir != null && internalImageDir.exists()) {
            for (File pic : internalImageDir.listFiles()) {
                fs.store(pic, Room.PICTURE_DIRECTORY, pic.getName());
            }
        }

        // The old current-page index is captured so it can be mapped to the new random article id
        // assigned below.
        final int currentPageIndex = Deprecateds.getCurrentPageIndex(this);
        String currentArticleId = null;

        for (int i = 0, size = pages.size(); i < size; i++) {
            final Integer pageIndex = pages.get(i);
            // A null element aborts the whole run before markMigrated is reached.
            if (pageIndex == null) {
                throw new NullPointerException();
            }
            final FileArticle fileArticle = Deprecateds.getArticle(pageIndex);
            // Pages equal to the empty article are skipped, so they get no id or history and can
            // never become the current article.
            if (Objects.equals(fileArticle, ArticleFactory.createEmpty())) { continue; }
            // A fresh random id is assigned here; every history record of this page reuses it.
            final String articleId = IdGenerator.randomId();

            final String title = fileArticle.title;
            final String content = fileArticle.content;
            final ArticleFormat format = fileArticle.format;
            // The old file keeps a single timestamp, so both timestamp arguments of the new
            // Article get the same value.
            long createdAt = fileArticle.timestamp;
            final Article article = new Article(
                    articleId, title, content, format, fileArticle.timestamp, createdAt);
            // The Integer is unboxed for this comparison with the int.
            if (currentPageIndex == pageIndex) {
                currentArticleId = article.getId();
            }

            // Caches it
            Room.getInstance().getArticleDao().insertArticles(article);

            // Gets history files
            final List<File> historyFiles = Deprecateds.listPageFiles(pageIndex);
            final List<HistoryRecord> historyRecords = new ArrayList<>();
            // Each history file becomes a record tied to the new article id, keeping that file's
            // own timestamp.
            for (File file : historyFiles) {
                final FileArticle historyArticle = ArticleFactory.create(file);
                HistoryRecord record = new HistoryRecord();
                record.article = new Article(
                        article.getId(), historyArticle.title, historyArticle.content,
                        historyArticle.format);
                record.timestamp = historyArticle.timestamp;
                historyRecords.add(record);
            }
            Room.getInstance().getHistoryDao().insertHistories(historyRecords);

            // Up to 98%
            float progress = i * 0.98F / pages.size();
            RxBus.INSTANCE.post(new ProgressEvent(progress));
        }

        // Gets the old license
        final License license = Deprecateds.readLicense();
        if (license != null) {
            // Caches it
            Room.getInstance().getTagDao().saveLicense(license);
        }

        // Gets the old shortcuts
        final List<Shortcut> shortcuts = Deprecateds.getShortcuts();
        if (!shortcuts.isEmpty()) {
            // Caches it
            Room.getInstance().getShortcutCollector().collect(shortcuts);
        }

        // This is set only when the old current page was among the migrated non-empty pages.
        if (currentArticleId != null) {
            SettingsHolder.INSTANCE.setArticleId(currentArticleId);
        }

        // Marks the migration has completed
        Deprecateds.markMigrated();

        // 100%
        RxBus.INSTANCE.post(new ProgressEvent(1));
    }

    public static final class Launcher {

        private Launcher() {
        }

        @SuppressLint("CheckResult")
        public final void start(Context context) {
            // The callable runs on the io scheduler. The first filter continues only when not yet
            // migrated, and the map lists page indexes newest-created first. Emissions then switch
            // to the main thread, empty lists are dropped, and the consumer starts the service.
            // The subscription result is not kept, so the chain is never disposed by the caller.
            Observable.fromCallable(StorageCheckCallable.INSTANCE).filter(NonExistPredicate.INSTANCE)
                    .map(PageIndexMapper.INSTANCE).
                    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .filter(NonEmptyPredicate.INSTANCE)
                    .subscribe(new StartServiceConsumer(context));
        }

        private static final class StartServiceConsumer implements Consumer<List<? extends Integer>> {

            StartServiceConsumer(Context context) {
                this.context = context;
            }

            final Context context;

            public final void accept(List<? extends Integer> pages) {
                final Intent intent = new Intent(context, MigrationService.class);
                // The list is copied into an ArrayList<Integer> because the intent extra requires
                // that concrete type.
                intent.putIntegerArrayListExtra(EXTRA_PAGES, new ArrayList<>(pages));
                context.startService(intent);
            }

        }

        private static final class NonEmptyPredicate implements Predicate<List<? extends Integer>> {

            static final NonEmptyPredicate INSTANCE = new NonEmptyPredicate();

            private NonEmptyPredicate() {
                super();
            }

            public final boolean test(List<? extends Integer> pages) {
                return !pages.isEmpty();
            }

        }

        private static final class PageIndexMapper implements Function<Boolean, List<? extends Integer>> {

            static final PageIndexMapper INSTANCE = new PageIndexMapper();

            private PageIndexMapper() {
                super();
            }

            /**
             * The Boolean input is ignored; this only runs after NonExistPredicate has passed.
             */
            public final List<Integer> apply(Boolean it) {
                return Deprecateds.listPageIndexes(SortOrder.CREATION_DOWN);
            }

        }

        private static final class NonExistPredicate implements Predicate<Boolean> {

            static final NonExistPredicate INSTANCE = new NonExistPredicate();

            private NonExistPredicate() {
                super();
            }

            /**
             * Passes only when hasMigrated returned false.
             */
            public final boolean test(Boolean exist) {
                return !exist;
            }

        }

        private static final class StorageCheckCallable implements Callable<Boolean> {

            static final StorageCheckCallable INSTANCE = new StorageCheckCallable();

            private StorageCheckCallable() {
                super();
            }

            public final Boolean call() {
                return Deprecateds.hasMigrated();
            }

        }

    }

    /**
     * Intent extra key shared by StartServiceConsumer, which writes it, and onHandleIntent, which
     * reads it.
     */
    private static final String EXTRA_PAGES = "com.drakeet.purewriter.extra.PAGES";

}
