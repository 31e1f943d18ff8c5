package com.drakeet.purewriter

import android.content.Context
import io.reactivex.functions.Action
import io.reactivex.functions.Predicate

@Suppress("unused")
class FolderView {

  class ActivityProvider(private val context: Context) : () -> WriterActivity {
    override fun invoke() = activity

    val activity get() = context as WriterActivity
  }

  class InsertFoldersTask(private val items: List<Any>) : Action {
    override fun run() {
      Room.getInstance().folderDao.insertFolders(items)
    }
  }

  class StoreFoldersTask(private val items: List<Any>) : Action {
    override fun run() {
      Room.getInstance().folderDao.insertFolders(items)
    }
  }

  object FolderItemFilter : (Any?) -> Boolean {
    override fun invoke(other: Any?) = isFolderItem(other)

    /**
     * Null and any value that isn't an ArticleItem are rejected.
     */
    fun isFolderItem(other: Any?) = other is ArticleItem && other.isFolder
  }

  object ValidIdPredicate : Predicate<Int> {
    override fun test(id: Int) = isValidId(id)

    /**
     * Only -1 is rejected; 0 and other negative ids pass.
     */
    fun isValidId(id: Int) = id != -1
  }

  // Switches the toolbar between selection mode and normal mode as the selection count changes.
  class ToolbarUpdater(
    private val selectionController: SelectionController,
    private val folderView: FolderView
  ) : (Int, Int) -> Unit {

    override fun invoke(oldSize: Int, newSize: Int) = updateToolbarState(oldSize, newSize)

    /**
     * Only three transitions change the title: 0 to n enters selection mode, n to 0 leaves it, n
     * to m updates the count. When both sizes are 0, only the menu branch below runs.
     */
    fun updateToolbarState(oldSize: Int, newSize: Int) {
      when {
        oldSize == 0 && newSize > 0 -> {
          folderView.toolbar.run {
            setNavigationIcon(R.drawable.au)
            setNavigationOnClickListener { selectionController.clearSelection() }
            title = newSize.toString()
          }
        }
        // Leaving selection mode restores the folder name and collapses the search view.
        oldSize > 0 && newSize == 0 -> {
          folderView.toolbar.run {
            setNavigationIcon(null)
            setNavigationOnClickListener(null)
            title = folderView.folderName
            folderView.searchItem.collapseActionView()
          }
        }
        oldSize > 0 && newSize > 0 -> folderView.toolbar.title = newSize.toString()
      }

      // While anything is selected, only bd and dw stay visible. Otherwise resetToolbar runs.
      if (newSize >= 1) {
        folderView.toolbar.menu.run {
          for (i in 0 until size()) {
            getItem(i).isVisible = getItem(i).itemId == R.id.bd || getItem(i).itemId == R.id.dw
          }
        }
      } else {
        folderView.resetToolbar()
      }
    }
  }
}
