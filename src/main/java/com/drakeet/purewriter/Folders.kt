/*
 * Holds the folder list dialog and its name prompt, the code-built layout of the article list, a
 * selection set that reports size changes, and a drag-only touch callback for reordering rows. The
 * dialog lists Default first, then the non-deleted Folder rows, then the trash, so the tapped
 * index maps straight into the same list. Picking or adding a folder writes on an io thread
 * without waiting for the result.
 */
package com.drakeet.purewriter

import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.miguelcatalan.materialsearchview.MaterialSearchView
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * Lists the folders: Default, the Folder table's rows and the trash. A pick either goes to
 * onPicked or, without it, makes that folder current. "New folder" adds a row by name.
 */
class FolderDialog {

  fun show(writer: WriterActivity, pick: Boolean = false, onPicked: ((Folder) -> Unit)? = null) {
    val folders = ArrayList<Folder>()
    // The Default and trash entries are made here rather than read from the Folder table.
    folders.add(Folder("Default", "Default", 0, null, 0, false, 0))
    folders.addAll(Room.getInstance().folderDao.getFolders())
    folders.add(Folder("PW_Trash", writer.getString(R.string.gx), 0, null, 0, false, 0))
    AlertDialog.Builder(writer)
      .setItems(folders.map { it.name }.toTypedArray()) { _, which ->
        val folder = folders[which]
        // pick without an onPicked callback falls through to making the folder current.
        if (pick && onPicked != null) {
          onPicked(folder)
        } else {
          Completable.fromAction { SettingsHolder.folderId = folder.id }.subscribeOn(Schedulers.io()).subscribe()
        }
      }
      .setNeutralButton(R.string.folder_name) { _, _ -> askName(writer) }
      .setNegativeButton(android.R.string.cancel, null)
      .show()
  }

  private fun askName(writer: WriterActivity) {
    val input = EditText(writer)
    AlertDialog.Builder(writer)
      .setTitle(R.string.folder_name)
      .setView(input)
      .setPositiveButton(android.R.string.ok) { _, _ ->
        val name = input.text.toString().trim()
        // A blank or spaces-only name adds nothing.
        if (name.isNotEmpty()) {
          // A new folder gets rank 0, so it sorts among the other rank-0 folders by its creation
          // time.
          val folder = Folder(randomId(), name, System.currentTimeMillis(), null, 0, false, 0)
          Completable.fromAction(FolderView.InsertFoldersTask(listOf(folder))).subscribeOn(Schedulers.io()).subscribe()
        }
      }
      .setNegativeButton(android.R.string.cancel, null)
      .show()
  }
}

/** The article list's views: the toolbar with the search field over it, then the list. */
class FolderViewLayout {
  fun inflateInto(parent: LinearLayout) {
    val context = parent.context
    val bar = FrameLayout(context)
    // Both children share the FrameLayout, so the search view, matching its parent, lies over the
    // toolbar.
    bar.addView(Toolbar(context).apply { id = R.id.hi }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    bar.addView(MaterialSearchView(context).apply { id = R.id.fg }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    parent.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    val list = RecyclerView(context).apply {
      id = R.id.d9
      layoutManager = LinearLayoutManager(context)
    }
    // Height 0 with weight 1 gives the list the space left below the bar.
    parent.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
  }
}

/** A set that reports its size before and after every change. */
class SelectionSet<T> {
  /**
   * LinkedHashSet keeps insertion order and ignores duplicates.
   */
  private val items = LinkedHashSet<T>()
  private var listener: ((Int, Int) -> Unit)? = null

  val size get() = items.size

  fun setOnChangeListener(listener: (Int, Int) -> Unit) {
    this.listener = listener
  }

  operator fun contains(item: T) = items.contains(item)

  fun add(item: T) = change { items.add(item) }

  fun remove(item: T) = change { items.remove(item) }

  fun clear() = change { items.clear() }

  private fun change(action: () -> Unit) {
    val old = items.size
    action()
    // The listener hears every call even when nothing changed: adding a present item to a set of 3
    // reports (3, 3), while clear on 5 items reports (5, 0).
    listener?.invoke(old, items.size)
  }
}

interface ItemTouchHelperAdapter {
  fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
}

/** Drags rows up and down, started by ItemTouchHelper.startDrag; no swipe. */
class ItemTouchCallback(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {
  override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
    makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

  override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
    adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)

  override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

  override fun isLongPressDragEnabled() = false
}
