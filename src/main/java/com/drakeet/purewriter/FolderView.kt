/*
 * Shows the articles of the current folder in a RecyclerView and lets the user sort, search, drag
 * to reorder, and move or delete several articles at once. The init block inflates the layout and
 * registers the view as a lifecycle observer of the activity, so onCreate runs next: it looks up
 * the views, wires the listeners, subscribes to the stored folder and edited article, and does the
 * first load. loadArticles queries the article DAO for the current sort order on the io thread,
 * wraps each row in an ArticleItem and swaps the result into the adapter on the main thread. The
 * `articles` list is the adapter's backing list and is also changed in place by dragging,
 * searching, moving and deleting. selectedArticles holds article ids and decides both the row
 * highlight and which toolbar actions are visible.
 */
package com.drakeet.purewriter

import android.annotation.SuppressLint
import android.arch.lifecycle.DefaultLifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.uber.autodispose.kotlin.autoDisposable

import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.functions.Predicate
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.register

import timber.log.Timber

import java.util.ArrayList
import java.util.Collections

/**
 * Implements the toolbar, search, drag and lifecycle listener interfaces itself, so each of those
 * components is simply handed `this`.
 */
class FolderView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet?,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr),
        DefaultLifecycleObserver,
        Toolbar.OnMenuItemClickListener,
        ItemTouchHelperAdapter,
        MaterialSearchView.OnQueryTextListener,
        MaterialSearchView.SearchViewListener {

    /**
     * Created in setupItemTouchHelper; a row's reorder icon calls startDrag on it.
     */
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Three states. It stays null until the folder stream first reports a different folder, and is
     * then set to true after that refresh has run. The next refresh() call sees true, skips its
     * work and sets it to false, after which it never returns to null.
     */
    private var needRefresh: Boolean? = null
    /**
     * True while rows are being reordered by drag. In this mode rows show the reorder icon, clicks
     * are ignored and long clicks do not select.
     */
    private var selectionMode: Boolean = false
    /**
     * Assigned in onCreate, so nothing may read it before the lifecycle has delivered onCreate.
     */
    private lateinit var articleAdapter: MultiTypeAdapter
    private lateinit var articleList: RecyclerView
    private lateinit var folderToolbar: Toolbar
    /**
     * The last sort toast. It is cancelled before a new one is shown and again in onDestroy.
     */
    private var toast: Toast? = null
    private var isReadOnly = false
    /**
     * The sort menu items stay null until setupToolbar runs, so checkCurrentSort does nothing
     * before then.
     */
    private var reorderItem: MenuItem? = null
    private var rankItem: MenuItem? = null
    private var titleDownItem: MenuItem? = null
    private var titleUpItem: MenuItem? = null
    private var modificationItem: MenuItem? = null
    private var creationItem: MenuItem? = null
    private var searchHandler: Handler? = null
    private lateinit var searchView: MaterialSearchView
    /**
     * Id of the article open in the editor. The row with this id shows the editing marker, and
     * scrollToArticle scrolls to it.
     */
    private var editingArticleId: String? = null
    private var untitledLabel: String? = null
    /**
     * Stays "Default" until onCreate reads the saved folder id. Outside code can read it but not
     * set it.
     */
    var currentFolderId: String = "Default"
        private set
    /**
     * Picks the DAO query in loadArticles and which timestamp a row shows. It is restored in
     * onCreate and saved in setFilter.
     */
    private var sortOrder: SortOrder = SortOrder.CREATION_DOWN
    /**
     * The context must be a WriterActivity. The cast runs on first use, which is the addObserver
     * call in init.
     */
    private val writer: WriterActivity by lazy { context as WriterActivity }
    /**
     * loadArticles replaces this with a new Items instance and hands that to the adapter. Every
     * other path changes the current instance in place.
     */
    private var articles = Items()
    /**
     * Kept so that leaving reorder mode can put back the title it cleared.
     */
    private var defaultTitle = ""
    /**
     * Holds article ids, not rows. ArticleItem.isSelected reads this set each time it is asked.
     */
    private val selectedArticles = SelectionSet<String>().apply {
        // Only the batch actions are offered while articles are selected
        setOnChangeListener { _, _ ->
            val menu = folderToolbar.menu
            for (index in 0 until menu.size()) {
                val item = menu.getItem(index)
                val batchAction = item.itemId == R.id.bd || item.itemId == R.id.dw
                // Example: with two ids selected, only the delete and move actions are visible;
                // with none, every other item is visible and those two are hidden.
                item.isVisible = if (size > 0) batchAction else !batchAction
            }
        }
    }

    init {
        orientation = VERTICAL
        // TimeTracer measures only the inflation between start and end.
        TimeTracer.start()
        FolderViewLayout().inflateInto(this)
        TimeTracer.end("layout()")
        // The lifecycle delivers onCreate after this call, and the views it looks up already exist
        // because the layout was inflated just above.
        writer.lifecycle.addObserver(this)
    }

    /**
     * Stores the title so that leaving reorder mode can restore it.
     */
    private fun setTitle(title: String) {
        defaultTitle = title
        folderToolbar.title = title
    }

    /**
     * Applies the same rule as the selection listener for an empty selection.
     */
    private fun updateMenuVisibility() {
        val menu = folderToolbar.menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.isVisible = item.itemId != R.id.bd && item.itemId != R.id.dw
        }
    }

    private fun setSelectionMode(selectionMode: Boolean) {
        // refresh() calls this with false every time, so without this early return each refresh
        // would also reload the list and rewire the toolbar.
        if (this.selectionMode == selectionMode) return

        this.selectionMode = selectionMode
        if (selectionMode) {
            // Show a back button instead of the title, leaving the mode saves the new order
            folderToolbar.title = ""
            folderToolbar.setNavigationIcon(R.drawable.ar)
            folderToolbar.setNavigationOnClickListener {
                // The order is saved before the mode is left, because leaving it reloads the list
                // from the database.
                saveOrder()
                setSelectionMode(false)
            }

            // Hide all menu buttons
            folderToolbar.post {
                val menu = folderToolbar.menu
                for (i in 0 until menu.size()) {
                    menu.getItem(i).isVisible = false
                }
            }
        } else {
            // Remove the back button and restore the previous state
            folderToolbar.navigationIcon = null
            folderToolbar.setNavigationOnClickListener(null)

            // Restore title
            folderToolbar.title = defaultTitle

            // Only the navigation button saves the order first. Leaving by back press or refresh
            // reloads ranks from the database, dropping ranks that were changed in memory.
            loadArticles()
            updateMenuVisibility()
        }
    }

    /**
     * The steps run in order: find views, attach listeners, read the saved ids, set the label and
     * sort order, build the adapter, attach dragging and the menu, start both streams, then load.
     */
    override fun onCreate(owner: LifecycleOwner) {
        folderToolbar = findViewById(R.id.hi)
        searchView = findViewById(R.id.fg)
        articleList = findViewById(R.id.d9)
        searchView.setVoiceSearch(false)
        searchView.setOnQueryTextListener(this)
        searchView.setOnSearchViewListener(this)
        // The saved ids are read before subscribing, so a first emission carrying the same id
        // fails the comparison and causes no extra refresh.
        currentFolderId = SettingsHolder.folderId
        editingArticleId = SettingsHolder.articleId
        writer.setFolderId(currentFolderId)
        // Must be set before any row is bound or confirmDeleteSelected runs, because both read it
        // with !!.
        untitledLabel = "(" + getString(R.string.h3) + ")"

        // Restore the saved sort order
        sortOrder = Settings.sortOption(context)
        // The menu items are still null here; the call inside setupToolbar is the one that marks
        // the current sort.
        checkCurrentSort()

        // init recycler view
        articleAdapter = MultiTypeAdapter(articles)
        // Stable ids come from FolderItemBinder.getItemId, which hashes the article id.
        articleAdapter.setHasStableIds(true)
        articleList.adapter = articleAdapter
        articleAdapter.register(ArticleItem::class, FolderItemBinder())

        setupItemTouchHelper(articleList)

        // Set toolbar menu
        setupToolbar(folderToolbar)

        // Monitor changes to the currently selected folder
        Room.getInstance().settingDao.findFolder()
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDisposable(AndroidLifecycleScopeProvider.from(writer))
            .subscribe { settings: List<Setting> ->
                val newId = if (settings.isNotEmpty()) settings[0].value else "Default"
                if (currentFolderId != newId) {
                    currentFolderId = newId
                    writer.setFolderId(newId)
                    writer.onFolderChanged()
                    // Runs before needRefresh is set, so this refresh itself is never the one that
                    // gets skipped.
                    refresh(true, true)
                    if (needRefresh == null) needRefresh = true
                }
            }
        // The first load animates and scrolls to the article being edited.
        loadArticles(true, true)

        // Monitor which article is being edited and refresh the view
        Room.getInstance().settingDao.findArticle()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDisposable(AndroidLifecycleScopeProvider.from(writer))
            .subscribe { settings: List<Setting> ->
                val articleId = if (settings.isNotEmpty()) settings[0].value else null
                if (editingArticleId != articleId) {
                    editingArticleId = articleId
                    // A full rebind moves the editing marker from the old row to the new one.
                    articleAdapter.notifyDataSetChanged()
                }
            }

        // Set title
        setTitle(getString(R.string.av))
    }

    // Set drag and drop
    private fun setupItemTouchHelper(recyclerView: RecyclerView) {
        // The callback receives this view as its ItemTouchHelperAdapter, so drag moves arrive in
        // onItemMove.
        itemTouchHelper = ItemTouchHelper(ItemTouchCallback(this))
        itemTouchHelper!!.attachToRecyclerView(recyclerView)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // Example: rows A,B,C moved from 0 to 1 become B,A,C, and the loop below sets B.rank=0,
        // A.rank=1, C.rank=2. These ranks live only in memory until saveOrder.
        Collections.swap(articles, fromPosition, toPosition)

        // The rank of every article follows its new position in the list
        articles.forEachIndexed { index, item ->
            (item as? ArticleItem)?.article?.rank = index
        }

        articleAdapter.notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * Writes every article in the list, not just the moved ones, in a single DAO update on the io
     * thread. This call is not tied to the lifecycle.
     */
    private fun saveOrder() {
        val updates: MutableList<Article> = ArrayList()
        for (o in articles) {
            val articleItem: ArticleItem? = o as? ArticleItem
            if (articleItem != null) {
                updates.add(articleItem.article)
            }
        }
        Completable.fromAction { Room.getInstance().articleDao.update(updates) }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    /**
     * Public reload. It hides the keyboard, leaves reorder mode and closes the search.
     */
    fun refresh(
        animate: Boolean = false,
        scrollToTop: Boolean = false
    ) {
        if (needRefresh == true) {
            needRefresh = false
            return
        }
        KeyboardUtils.hideKeyboard(writer)
        // The shared animateChanges flag is used once as scrollToCurrent and then reset. Example:
        // after setAnimateChanges(true), refresh() calls loadArticles(false, true, false), which
        // scrolls to the edited article, and later refreshes do not scroll.
        loadArticles(animate, animateChanges, scrollToTop)
        animateChanges = false
        setSelectionMode(false)
        searchView.closeSearch()
    }

    /**
     * Inserts the new article at the top without reloading, and marks it as the one being edited.
     * The full rebind clears the marker on the previously edited row.
     */
    fun addArticle(article: Article) {
        editingArticleId = article.id
        articles.add(0, ArticleItem(article))
        articleAdapter.notifyDataSetChanged()
    }

    // animate - play the layout animation
    // scrollToCurrent - scroll to the article being edited
    // scrollToTop - scroll the list to the top
    private fun loadArticles(
        animate: Boolean = false,
        scrollToCurrent: Boolean = false,
        scrollToTop: Boolean = false
    ) {
        Timber.d("REL")
        // The selection is cleared on every load, including sort changes and the end of a search.
        selectedArticles.clear()
        val single: Single<List<Article>> = when (sortOrder) {
            SortOrder.CREATION_DOWN -> Room.getInstance().articleDao.byCreation(currentFolderId)
            SortOrder.MODIFICATION_DOWN -> Room.getInstance().articleDao.byModification(currentFolderId)
            SortOrder.TITLE_UP -> Room.getInstance().articleDao.byTitleUp(currentFolderId)
            SortOrder.TITLE_DOWN -> Room.getInstance().articleDao.byTitleDown(currentFolderId)
            SortOrder.RANK -> Room.getInstance().articleDao.byRank(currentFolderId)
        }
        single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { list: List<Article> ->
                val chapters = list.map { article -> ArticleItem(article) }
                chapters
            }
            .autoDisposable(AndroidLifecycleScopeProvider.from(writer))
            .subscribe { chapters: List<ArticleItem> ->
                if (scrollToTop) {
                    // Posted so that it runs after this subscriber returns, which is after the new
                    // data has been notified.
                    articleList.post { articleList.scrollToPosition(0) }
                }
                articles = Items(chapters)
                articleAdapter.items = articles
                articleAdapter.notifyDataSetChanged()
                // When scrollToCurrent is set, scrollToArticle plays the animation itself, and
                // only if it actually scrolls.
                if (animate && !scrollToCurrent) articleList.scheduleLayoutAnimation()
                if (scrollToCurrent) scrollToArticle(animate)
            }
    }

    /**
     * Finds the row on the computation thread, then scrolls on the main thread.
     */
    private fun scrollToArticle(animate: Boolean) {
        Single
            .fromCallable {
                // Gives -1 when the edited article is not in the list or editingArticleId is null. The
                // filter below drops it, so nothing scrolls.
                articleAdapter.items.indexOfFirst { it is ArticleItem && it.article.id == editingArticleId }
            }
            .filter { position: Int -> position >= 0 }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDisposable(AndroidLifecycleScopeProvider.from(writer))
            .subscribe { position: Int ->
                // Only scroll when the article is out of sight
                if (position < articleList.linearLayoutManager.findFirstVisibleItemPosition()
                    || position > articleList.linearLayoutManager.findLastVisibleItemPosition()) {
                    // Running item animations are ended before the scroll starts.
                    articleList.itemAnimator?.endAnimations()
                    articleList.smoothScrollTo(position, 2)
                    if (animate) articleList.scheduleLayoutAnimation()
                }
            }
    }

    /**
     * The matches come in selectByFolder's order, not the current sort order, and this
     * subscription is not tied to the lifecycle.
     */
    @SuppressLint("CheckResult")
    private fun search(query: String) {
        // The list is emptied at once, so it stays blank until matches arrive.
        articles.clear()
        articleAdapter.notifyDataSetChanged()
        Observable.create<ArticleItem> { emitter ->
            val matched = Room.getInstance().articleDao
                .selectByFolder(currentFolderId)
                .blockingGet()
                .filter { TextSearch.contains(it.title, query) || TextSearch.contains(it.content, query) }
            for (article in matched) {
                emitter.onNext(ArticleItem(article))
            }
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { item ->
                articles.add(item)
                articleAdapter.notifyDataSetChanged()
            }
    }

    private fun setupToolbar(toolbar: Toolbar) {
        // The search menu item is handed to the search view, which opens from it.
        toolbar.inflateMenu(R.menu.c)
        val menu = toolbar.menu
        val searchItem = menu.findItem(R.id.fe)
        searchView.setMenuItem(searchItem)
        creationItem = menu.findItem(R.id.ga)
        modificationItem = menu.findItem(R.id.gb)
        titleUpItem = menu.findItem(R.id.ge)
        titleDownItem = menu.findItem(R.id.gd)
        rankItem = menu.findItem(R.id.gc)
        reorderItem = menu.findItem(R.id.du)
        checkCurrentSort()
        toolbar.setOnMenuItemClickListener(this)
    }

    /**
     * Every click is reported as handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (val itemId = item.itemId) {
            R.id.ag -> {
                writer.slidingPanel.closeDrawers()
                FolderDialog().show(writer)
            }
            R.id.bd -> confirmDeleteSelected()
            R.id.du -> {
                setSelectionMode(true)
                // Switching to rank order reloads the list. When already in rank order, a rebind
                // is enough to show the reorder icons.
                if (sortOrder != SortOrder.RANK) {
                    setFilter(R.id.gc)
                } else {
                    articleAdapter.notifyDataSetChanged()
                }
            }
            R.id.dw -> FolderDialog().show(writer, true) { folder: Folder ->
                if (folder.id == currentFolderId) {
                    selectedArticles.clear()
                } else {
                    moveSelected(folder.id)
                }
            }
            // The item's title is passed on as the toast text.
            R.id.ga, R.id.gb, R.id.gc, R.id.gd, R.id.ge -> setFilter(itemId, item.title)
        }
        return true
    }

    // Moves the selected articles into the given folder
    private fun moveSelected(folderId: String) {
        val moved: MutableList<Article> = ArrayList()
        for (o in articles) {
            if (o is ArticleItem) {
                if (o.isSelected) {
                    o.article.folderId = folderId
                    // Moved articles are given rank Int.MAX_VALUE in the target folder.
                    o.article.rank = Int.MAX_VALUE
                    moved.add(o.article)
                    if (o.article.id == editingArticleId) {
                        // If the article open in the editor is moved, the saved edited-article id
                        // is cleared.
                        SettingsHolder.articleId = null
                    }
                }
            }
        }
        Completable.fromAction { Room.getInstance().articleDao.update(moved) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDisposable(AndroidLifecycleScopeProvider.from(writer))
            .subscribe {
                // Rows are removed only after the database update has finished, while the
                // selection still marks them.
                articles.removeAll { it is ArticleItem && it.isSelected }
                articleAdapter.notifyDataSetChanged()
                selectedArticles.clear()
            }
    }

    // Asks before deleting the selected articles, outside the trash they are only moved into it
    private fun confirmDeleteSelected() {
        if (writer.isFinishing) return
        var summaryText = ""
        var editingSelected = false
        for (o in articles) {
            if (o is ArticleItem) {
                if (o.isSelected) {
                    // Example: selected T1/S1 and T2/S2 build
                    // "T1\nS1...\n--------------\nT2\nS2...\n--------------\n". The trimEnd below
                    // removes the last separator, leaving text that ends with "S2...".
                    summaryText = (summaryText + o.article.title.highlight(untitledLabel!!)
                            + "\n"
                            + o.summary
                            + "..." + "\n--------------\n")
                    editingSelected = editingSelected or (editingArticleId == o.article.id)
                }
            }
        }
        val summaries = summaryText.trimEnd('-', '\n')
        val title = getString(R.string.bh)
        if (editingSelected) SettingsHolder.articleId = null
        // Outside the trash, OK moves the articles into "PW_Trash". Inside it, OK deletes them for
        // good.
        if (currentFolderId != "PW_Trash") {
            AlertDialog.Builder(context)
                .setTitle("\uD83D\uDC79 $title")
                .setMessage(
                    """
          |${getString(R.string.d3)}
          |
          |$summaries""".trimMargin()
                )
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int ->
                    moveSelected("PW_Trash")
                }
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.b7))
        } else {
            AlertDialog.Builder(context)
                .setTitle("\uD83D\uDC79\uD83D\uDC79\uD83D\uDC79 $title")
                .setMessage(
                    """
          |${getString(R.string.d2)}
          |
          |$summaries""".trimMargin()
                )
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("\uD83D\uDC79 " + getString(android.R.string.ok)) { _: DialogInterface?, _: Int ->
                    Observable.create<ArticleItem> { emitter ->
                        for (o in ArrayList(articles)) {
                            if (o is ArticleItem) {
                                if (o.isSelected) {
                                    // Each article is deleted and emitted one at a time, so rows
                                    // disappear one by one.
                                    Room.getInstance().articleDao.delete(o.article)
                                    emitter.onNext(o)
                                }
                            }
                        }
                        emitter.onComplete()
                    }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { item: ArticleItem ->
                            selectedArticles.remove(item.article.id)
                            articles.remove(item)
                            articleAdapter.notifyDataSetChanged()
                        }
                }
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.b7))
        }
    }

    /**
     * An id with no match leaves the sort order as it is. The load, the save and the menu check
     * still run.
     */
    private fun setFilter(
        id: Int,
        toast: CharSequence? = null
    ) {
        // While read-only, sorting shows an error dialog instead.
        if (isReadOnly) {
            showFailure()
            return
        }
        this.toast?.cancel()
        when (id) {
            R.id.ga -> sortOrder = SortOrder.CREATION_DOWN
            R.id.gb -> sortOrder = SortOrder.MODIFICATION_DOWN
            R.id.gc -> sortOrder = SortOrder.RANK
            R.id.gd -> sortOrder = SortOrder.TITLE_DOWN
            R.id.ge -> sortOrder = SortOrder.TITLE_UP
        }
        if (toast != null) {
            this.toast = Toasts.show(context, toast)
        }
        // Each sort change reloads with animation and scrolls to the edited article.
        loadArticles(true, true)
        Settings.setSortOption(context, sortOrder)
        checkCurrentSort()
    }

    private fun checkCurrentSort() {
        when (sortOrder) {
            SortOrder.CREATION_DOWN -> creationItem?.isChecked = true
            SortOrder.MODIFICATION_DOWN -> modificationItem?.isChecked = true
            SortOrder.TITLE_UP -> titleUpItem?.isChecked = true
            SortOrder.TITLE_DOWN -> titleDownItem?.isChecked = true
            SortOrder.RANK -> rankItem?.isChecked = true
        }
    }

    /**
     * Always reports the query as handled. An empty query runs no search.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        if (isReadOnly) {
            showFailure()
            return true
        }
        if (query.isNotEmpty()) {
            search(query)
        }
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        if (isReadOnly) {
            showFailure()
            return true
        }
        // Clearing the text restores the normal list. Any other change starts a new search on each
        // keystroke.
        if (newText.isEmpty()) {
            loadArticles(true)
            return true
        }
        return onQueryTextSubmit(newText)
    }

    override fun onSearchViewShown() {
        if (searchHandler == null) searchHandler = Handler()
    }

    override fun onSearchViewClosed() {
        // Closing the search reloads the folder in the current sort order.
        loadArticles(true)
        if (searchHandler == null) searchHandler = Handler()
    }

    private fun showFailure() {
        ErrorDialogs.show(context, R.string.fx)
    }

    /**
     * Handles back in a set order: first clear the selection, then close the search, then leave
     * reorder mode. Returns false only when none of these applied, so the caller handles it.
     */
    fun onBackPressed(): Boolean {
        if (selectedArticles.size > 0) {
            selectedArticles.clear()
            return true
        } else if (searchView.isSearchOpen) {
            searchView.closeSearch()
            return true
        } else if (selectionMode) {
            setSelectionMode(false)
            return true
        }
        return false
    }

    override fun onDestroy(owner: LifecycleOwner) {
        toast?.cancel()
    }

    private fun getString(resId: Int): String {
        return context.getString(resId)
    }

    /**
     * isSelected is read live from selectedArticles, while summary is computed once when the item
     * is built.
     */
    inner class ArticleItem(val article: Article) {
        val isSelected: Boolean
            get() = selectedArticles.contains(article.id)

        // Single-line preview of at most the first 100 characters
        val summary: String = if (article.content.length > 100) {
            article.content.substring(0, 100)
                .replace("\n", " ")
                .replace('\u3000'.toString(), "")
                .trim()
        } else {
            article.content
                .replace("\n", " ")
                .replace('\u3000'.toString(), "")
                .trim()
        }
    }

    inner class FolderItemBinder : ItemViewBinder<ArticleItem, FolderItemBinder.ViewHolder>() {

        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
            val root = inflater.inflate(R.layout.b_, parent, false)
            return ViewHolder(root)
        }

        override fun onBindViewHolder(holder: ViewHolder, chapter: ArticleItem) {
            holder.bind(chapter)
        }

        override fun getItemId(item: ArticleItem): Long {
            // Built from the hash of the id string, so two ids with the same hash share an item
            // id.
            return item.article.id.hashCode().toLong()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, View.OnLongClickListener {
            private lateinit var chapter: ArticleItem
            private val markdownIcon: ImageView = itemView.findViewById(R.id.dc)
            private val title: TextView = itemView.findViewById(R.id.hd)
            private val summaryView: TextView = itemView.findViewById(R.id.gx)
            private val timeView: TextView = itemView.findViewById(R.id.hb)
            private val editing: View = itemView.findViewById(R.id.bu)
            private val selectedBackground = itemView.findViewById<View>(R.id.selectedBackground)
            private val reorderIcon = itemView.findViewById<AppCompatImageView>(R.id.reorderIcon)

            init {
                itemView.setOnClickListener(this)
                itemView.setOnLongClickListener(this)
            }

            @SuppressLint("SetTextI18n")
            fun bind(chapter: ArticleItem) {
                this.chapter = chapter
                title.text = chapter.article.title.highlight(untitledLabel!!)
                summaryView.text = chapter.summary
                // Creation order shows the creation time; every other order shows the last update
                // time.
                if (sortOrder == SortOrder.CREATION_DOWN) {
                    timeView.text = (this@FolderView.context.getString(R.string.b6) + " "
                            + TimeFormatter.format(chapter.article.createdAt))
                } else {
                    timeView.text = (this@FolderView.context.getString(R.string.h5) + " "
                            + TimeFormatter.format(chapter.article.updatedAt))
                }
                // INVISIBLE keeps the marker's space, so rows keep the same layout.
                editing.visibility = if (chapter.article.id != editingArticleId) View.INVISIBLE else View.VISIBLE
                markdownIcon.visibility =
                    if (chapter.article.extension == ArticleFormat.Markdown) View.VISIBLE else View.GONE
                selectedBackground.visibility = if (chapter.isSelected) View.VISIBLE else View.GONE
                reorderIcon.visibility = if (selectionMode) View.VISIBLE else View.GONE
                // Dragging starts as soon as the reorder icon is touched
                reorderIcon.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper?.startDrag(this)
                    }
                    // Returns false so the touch is not consumed here.
                    false
                }
            }

            /**
             * Ignored in reorder mode. A selected row is deselected, and any row is added while a
             * selection exists. Otherwise the drawer closes and the article id is stored on the io
             * thread.
             */
            override fun onClick(view: View) {
                if (selectionMode) return
                if (chapter.isSelected) {
                    selectedBackground.visibility = View.GONE
                    selectedArticles.remove(chapter.article.id)
                } else if (selectedArticles.size > 0) {
                    select()
                } else {
                    writer.slidingPanel.closeDrawers()
                    Completable.fromAction { SettingsHolder.articleId = chapter.article.id }
                        .subscribeOn(Schedulers.io())
                        .subscribe()
                }
            }

            /**
             * A long press starts a selection unless search or reorder mode is open, and is always
             * consumed.
             */
            override fun onLongClick(view: View): Boolean {
                if (!searchView.isSearchOpen && !selectionMode) {
                    select()
                }
                return true
            }

            private fun select() {
                selectedBackground.visibility = View.VISIBLE
                selectedArticles.add(chapter.article.id)
            }
        }
    }

    /**
     * A function that returns the context cast to WriterActivity, doing the cast on every call.
     */
    class ActivityProvider(private val context: Context) : () -> WriterActivity {
      override fun invoke() = activity

      val activity get() = context as WriterActivity
    }

    /**
     * An Action that inserts the given folders through folderDao on whichever thread runs it.
     */
    class InsertFoldersTask(private val items: List<Folder>) : Action {
      override fun run() {
        Room.getInstance().folderDao.insertFolders(items)
      }
    }

    /**
     * Runs the same folderDao.insertFolders call as InsertFoldersTask.
     */
    class StoreFoldersTask(private val items: List<Folder>) : Action {
      override fun run() {
        Room.getInstance().folderDao.insertFolders(items)
      }
    }

    /**
     * Rejects -1, the value indexOfFirst returns when nothing is found.
     */
    object ValidIdPredicate : Predicate<Int> {
      override fun test(id: Int) = isValidId(id)

      fun isValidId(id: Int) = id != -1
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every FolderView. It is set through
         * setAnimateChanges and used up by the next refresh().
         */
        private var animateChanges = false

        fun setAnimateChanges(animate: Boolean) {
            animateChanges = animate
        }
    }
}
