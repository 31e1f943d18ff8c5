/*
 * Saves an article edit in the background and keeps a capped history of snapshots for each
 * article. Launcher puts the edit in a static pending slot and then starts the service.
 * onHandleIntent reads that slot and writes the article row. It then skips the save, overwrites
 * the latest snapshot, or adds a new one, and trims history above 36 entries. The slot holds only
 * the newest edit, so a later startSaving replaces an earlier one that has not yet been handled.
 * Success dismisses the notification, while failure shows a failure notice and is reported to
 * Crashlytics.
 */
package com.drakeet.purewriter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ArticleSaverIntentService extends IntentService {

    private static final String TAG = ArticleSaverIntentService.class.getSimpleName();
    /**
     * Cap on snapshot rows per article. Each run deletes at most one oldest row, so the cap holds
     * when it is exceeded by one row at a time.
     */
    private final int maxCachedArticles = 36;
    /**
     * Written on the caller's thread by Launcher and read on the service's worker thread. Nothing
     * here clears it, so it keeps the last edit after handling.
     */
    private static ArticleSaveArgs pendingArgs = null;

    public static final Launcher launcher = new Launcher();

    public ArticleSaverIntentService() {
        super(TAG);
    }

    public static final void setPendingArgs(ArticleSaveArgs args) {
        pendingArgs = args;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no pending args there is nothing to save, so the case is reported and no
        // notification is shown or dismissed.
        if (pendingArgs == null) {
            Throwable throwable = new NullPointerException("intentCompat == null");
            Crashlytics.logException(throwable);
            Analytics.logEvent(Analytics.getInstance(), "IntentCompatNull");
            return;
        }

        try {
            // The local copy fixes the args for the rest of this run, even if Launcher replaces
            // the slot meanwhile.
            ArticleSaveArgs args = pendingArgs;
            if (args == null) {
                Intrinsics.throwNpe();
            }

            ArticleDao articleDao = Room.getInstance().getArticleDao();
            Article article = articleDao.findById(args.getArticleId());
            if (article == null) {
                Crashlytics.log("Article is not found");
                ArticleNotifier.showFailure(this);
                return;
            }

            // The found row is only changed in memory here. It is written later, so an edit
            // identical to the latest snapshot writes nothing.
            article.setTitle(args.getTitle());
            article.setContent(args.getContent());
            article.setExtension(args.getExtension());
            article.setUpdatedTime(System.currentTimeMillis());
            HistoryDao cacheDao = Room.getInstance().getHistoryDao();
            CachedArticle cached = cacheDao.findByArticleId(args.getArticleId());
            if (cached != null) {
                // Lengths are compared first as a quick rejection before full string equality. The
                // extension is compared with ==.
                if (cached.article.getTitle().length() == args.getTitle().length()
                        && cached.article.getContent().length() == args.getContent().length()
                        && cached.article.getExtension() == args.getExtension()
                        && Intrinsics.areEqual(cached.article.getTitle(), args.getTitle())
                        && Intrinsics.areEqual(cached.article.getContent(), args.getContent())) {
                    // Returns without writing and without dismissing the notification.
                    return;
                } else {
                    articleDao.insert(article);
                    // A small and recent edit updates the latest snapshot instead of adding a new one
                    boolean plainTextArticleChanged =
                            Math.abs(cached.article.getContent().length()
                                    - args.getContent().length()) > 50
                                    || System.currentTimeMillis() - cached.time > 30000;
                    // Example: the latest snapshot has 1000 chars, was saved 10 s ago and has the
                    // same format. New content of 1030 chars gives a difference of 30 ≤ 50 and
                    // 10000 ms ≤ 30000, so the snapshot is overwritten. At 1060 chars the
                    // difference is 60 > 50, so a new snapshot is added.
                    boolean needSaveNewArticle = cached.article.getExtension()
                            != args.getExtension() || plainTextArticleChanged;
                    if (needSaveNewArticle) {
                        saveNewArticle(args);
                    } else {
                        // Reuses the found row, so its time and article are replaced rather than a
                        // second row being created.
                        cached.time = System.currentTimeMillis();
                        cached.article = new Article(args.getArticleId(), args.getTitle(), args.getContent(),
                                args.getExtension());
                        cacheDao.insert(cached);
                    }

                    // Trimming runs after both branches, since only they can add rows.
                    if (cacheDao.count(args.getArticleId()) > maxCachedArticles) {
                        CachedArticle oldest = cacheDao.findOldestByArticleId(args.getArticleId());
                        if (oldest != null) {
                            cacheDao.delete(oldest);
                        }
                    }
                }
            } else {
                // An article with no snapshot yet gets its row written and its first snapshot
                // created.
                articleDao.insert(article);
                saveNewArticle(args);
            }

            // Only paths that complete a save reach this call.
            ArticleNotifier.dismiss();
        } catch (Throwable e) {
            // Catches any failure from the DAO calls or notifier, so a broken save shows a failure
            // notice instead of crashing the worker.
            ArticleNotifier.showFailure(this);
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    /**
     * Builds the snapshot from the args rather than from the stored row, stamping it with the
     * current time.
     */
    private final void saveNewArticle(ArticleSaveArgs args) {
        CachedArticle cachedArticle = new CachedArticle();
        cachedArticle.time = System.currentTimeMillis();
        cachedArticle.article = new Article(args.getArticleId(), args.getTitle(), args.getContent(),
                args.getExtension());
        Room.getInstance().getHistoryDao().insert(new CachedArticle[]{cachedArticle});
    }


    /**
     * Exposed through the single static instance, since the private constructor blocks other
     * instances.
     */
    public final static class Launcher {

        private Launcher() {
        }

        /**
         * The args are stored before startService, so the slot is already filled when
         * onHandleIntent runs.
         */
        public final void startSaving(@NotNull Context context,
                                      @NotNull String articleId,
                                      @NotNull String title,
                                      @NotNull String content,
                                      @NotNull ArticleFormat extension) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(articleId, "articleId");
            Intrinsics.checkParameterIsNotNull(title, "title");
            Intrinsics.checkParameterIsNotNull(content, "content");
            Intrinsics.checkParameterIsNotNull(extension, "extension");
            ArticleSaveArgs args =
                    new ArticleSaveArgs(articleId, title, content, extension);
            ArticleSaverIntentService.setPendingArgs(args);
            context.startService(new Intent(context, ArticleSaverIntentService.class));
        }
    }

    /**
     * Immutable carrier for one edit, with value equality over all four fields.
     */
    final static class ArticleSaveArgs {

        @NotNull
        private final String articleId;

        @NotNull
        private final String title;

        @NotNull
        private final String content;

        @NotNull
        private final ArticleFormat extension;

        public ArticleSaveArgs(@NotNull String articleId,
                               @NotNull String title,
                               @NotNull String content,
                               @NotNull ArticleFormat extension) {
            Intrinsics.checkParameterIsNotNull(articleId, "articleId");
            Intrinsics.checkParameterIsNotNull(title, "title");
            Intrinsics.checkParameterIsNotNull(content, "content");
            Intrinsics.checkParameterIsNotNull(extension, "extension");
            this.articleId = articleId;
            this.title = title;
            this.content = content;
            this.extension = extension;
        }

        @NotNull
        public final String getArticleId() {
            return this.articleId;
        }

        @NotNull
        public final String getTitle() {
            return this.title;
        }

        @NotNull
        public final String getContent() {
            return this.content;
        }

        @NotNull
        public final ArticleFormat getExtension() {
            return this.extension;
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof ArticleSaveArgs) {
                    ArticleSaveArgs other = (ArticleSaveArgs) o;
                    if (Intrinsics.areEqual(this.articleId, other.articleId) && Intrinsics.areEqual(this.title, other.title) && Intrinsics.areEqual(this.content, other.content) && Intrinsics.areEqual(this.extension, other.extension)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            String value = this.articleId;
            // Gives 31·(31·(31·h(articleId) + h(title)) + h(content)) + h(extension), matching the
            // fields equals compares.
            int result = (value != null ? value.hashCode() : 0) * 31;
            value = this.title;
            result = (result + (value != null ? value.hashCode() : 0)) * 31;
            value = this.content;
            result = (result + (value != null ? value.hashCode() : 0)) * 31;
            ArticleFormat format = this.extension;
            return result + (format != null ? format.hashCode() : 0);
        }

        @Override
        public String toString() {
            // The label matches the name used in the missing-args log message.
            return "IntentCompat(articleId=" + this.articleId + ", title=" + this.title + ", content=" + this.content + ", extension=" + this.extension + ")";
        }

    }

}
