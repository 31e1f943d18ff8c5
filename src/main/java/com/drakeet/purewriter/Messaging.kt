/*
 * Builds a chat screen in which BaseMessageView shows messages in a RecyclerView through a
 * MultiTypeAdapter and asks a BasePresenter for pages, and the presenter answers through the
 * MessageView methods. The view's messages list is the same object the adapter draws from, so
 * every change to it must be followed by a notify call. Payloads are BaseMessage subclasses that
 * serialize themselves with toBytes, and the MessageBinder family renders them as lines of text.
 * ActionList and ActionBinder show the actions a user can tap to send.
 */
package com.drakeet.purewriter

import android.content.Context
import android.content.ContextWrapper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.drakeet.purewriter.messaging.Action
import com.google.gson.Gson
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import kotlin.reflect.KClass

/** The payload of a message, stored as the bytes of toBytes under its type. */
abstract class BaseMessage(val type: String) {
  abstract fun toBytes(): ByteArray
}

interface CopyableContent {
  fun toCopy(): CharSequence
}

object JsonCodec {
  private val gson = Gson()

  fun toJson(value: Any): String = gson.toJson(value)

  fun <T : Any> fromJson(json: String, type: KClass<T>): T = gson.fromJson(json, type.java)
}

interface MessageView<M> {
  /** The messages shown, oldest first. */
  val messageStore: MutableList<M>

  fun showLoading()
  fun hideLoading()
  fun showEmpty(empty: Boolean)
  fun addMessages(index: Int, messages: List<M>, scrollToBottom: Boolean)
  fun appendMessages(messages: List<M>, scrollToBottom: Boolean)
  fun refresh()
}

abstract class BasePresenter<M>(context: Context) : ContextWrapper(context) {
  abstract fun attachView(view: MessageView<M>)

  /** Loads the page of messages before time; with refresh, the newer ones too. */
  abstract fun loadMessages(time: Long, refresh: Boolean)

  abstract fun onSend(messages: MutableList<M>)
}

interface ActionBridge {
  fun setActions(actions: ActionList)
  fun notifyChanged()
}

interface MessageListView : ActionBridge {
  fun showActions(actions: List<Action>)
  fun clearActions()
}

class ActionList : ArrayList<Action>() {
  fun add(nameRes: Int) = add(Action(nameRes))

  fun add(nameRes: Int, outputRes: Int) = add(Action(nameRes, outputRes))
}

/**
 * A list of messages over the input that inflateView adds. Scrolling to the top loads the page
 * before the oldest message; taps and long presses on a message reach onMessageClick and
 * onMessageLongClick.
 */
abstract class BaseMessageView<M : Message>(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
  RelativeLayout(context, attrs, defStyleAttr), MessageView<M> {

  val recyclerView = RecyclerView(context)
  val messages: MutableList<M> = ArrayList()
  /**
   * This is the very list the adapter draws from, so a presenter that edits messageStore directly
   * must call refresh afterwards or the screen falls out of step.
   */
  override val messageStore get() = messages
  private val adapter = MultiTypeAdapter(messages)
  private lateinit var presenter: BasePresenter<M>
  /**
   * True between showLoading and hideLoading, which keeps a quick scroll from asking for the same
   * page twice.
   */
  private var loading = false

  init {
    // inflateView runs first and adds the input row that the list is laid out above; inserting the
    // list at index 0 puts it behind everything inflateView added.
    inflateView(context, this)
    recyclerView.layoutManager = LinearLayoutManager(context)
    registerBinders(adapter)
    recyclerView.adapter = adapter
    addView(recyclerView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
      addRule(ABOVE, R.id.input_row)
    })
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        // Fires only on an upward scroll that has reached the top, while no page is loading and
        // there is at least one message to take a time from; messages[0] is the oldest because the
        // list is kept oldest first.
        if (dy < 0 && !loading && messages.isNotEmpty() && !view.canScrollVertically(-1)) {
          presenter.loadMessages(messages[0].createdTime, false)
        }
      }
    })
    val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
      override fun onSingleTapUp(e: MotionEvent) = dispatch(e) { view, message -> onMessageClick(view, message) }
      override fun onLongPress(e: MotionEvent) {
        dispatch(e) { view, message -> onMessageLongClick(view, message) }
      }
    })
    recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
      override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        detector.onTouchEvent(e)
        // Returning false leaves scrolling and row clicks to the RecyclerView, so the detector
        // only watches the touches.
        return false
      }
    })
  }

  private fun dispatch(e: MotionEvent, action: (View, M) -> Unit): Boolean {
    // Maps the touch point to the row under it and that row's adapter position; a touch between
    // rows, or on a row whose position is NO_POSITION, is ignored and reported as unhandled.
    val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return false
    val position = recyclerView.getChildAdapterPosition(child)
    if (position == RecyclerView.NO_POSITION) return false
    action(child, messages[position])
    return true
  }

  abstract fun inflateView(context: Context, parent: ViewGroup)

  abstract fun registerBinders(adapter: MultiTypeAdapter)

  open fun onMessageClick(view: View, message: M) {}

  open fun onMessageLongClick(view: View, message: M) {}

  fun attachView(presenter: BasePresenter<M>) {
    this.presenter = presenter
    presenter.attachView(this)
    // Adding 1 lets the first page include messages stamped in this very millisecond, because
    // loading asks only for times before the one given.
    presenter.loadMessages(System.currentTimeMillis() + 1, false)
  }

  fun addMessages(messages: List<M>, scrollToBottom: Boolean) = appendMessages(messages, scrollToBottom)

  override fun showLoading() {
    loading = true
  }

  override fun hideLoading() {
    loading = false
  }

  /** Called from the loading thread, so the change is posted to the main thread. */
  override fun showEmpty(empty: Boolean) {
    // The list is hidden only when the load found nothing and nothing is shown yet, so an empty
    // older page never hides messages already on screen.
    post { recyclerView.visibility = if (empty && messages.isEmpty()) View.INVISIBLE else View.VISIBLE }
  }

  override fun addMessages(index: Int, messages: List<M>, scrollToBottom: Boolean) {
    this.messages.addAll(index, messages)
    // Here messages.size is the size of the inserted batch, not of this.messages, because the
    // parameter shadows the property.
    adapter.notifyItemRangeInserted(index, messages.size)
    recyclerView.visibility = View.VISIBLE
    if (scrollToBottom) recyclerView.scrollToPosition(this.messages.size - 1)
  }

  override fun appendMessages(messages: List<M>, scrollToBottom: Boolean) =
    addMessages(this.messages.size, messages, scrollToBottom || this.messages.isEmpty())

  override fun refresh() = adapter.notifyDataSetChanged()
}

/** Shows an action as a chip; a tap sends it. */
class ActionBinder(private val listener: ActionBinderListener) : ItemViewBinder<Action, ActionBinder.ViewHolder>() {

  interface ActionBinderListener {
    fun addActionMessage(action: Action)
  }

  override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) = ViewHolder(TextView(parent.context).apply {
    setPadding(24, 16, 24, 16)
    gravity = Gravity.CENTER
  })

  override fun onBindViewHolder(holder: ViewHolder, item: Action) {
    val text = holder.itemView as TextView
    // A null prefix shows the name alone; otherwise the prefix is placed directly in front of the
    // name.
    text.text = (item.prefix ?: "") + text.context.getString(item.nameRes)
    text.setOnClickListener { listener.addActionMessage(item) }
  }

  override fun getItemId(item: Action) = item.itemId()

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

/** One message as a line of text, at the right when outgoing and at the left otherwise. */
abstract class MessageBinder(private val outgoing: Boolean) : ItemViewBinder<Message, MessageBinder.ViewHolder>() {

  override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) = ViewHolder(TextView(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    setPadding(32, 12, 32, 12)
    gravity = if (outgoing) Gravity.END else Gravity.START
  })

  override fun onBindViewHolder(holder: ViewHolder, item: Message) {
    (holder.itemView as TextView).text = text(item.payload)
  }

  override fun getItemId(item: Message) = item.id.hashCode().toLong()

  /**
   * A copyable payload shows its copy text, and any other payload falls back to its type string.
   */
  open fun text(payload: BaseMessage): CharSequence = (payload as? CopyableContent)?.toCopy() ?: payload.type

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

class TextMessageBinder(outgoing: Boolean) : MessageBinder(outgoing)

class ActionMessageBinder(outgoing: Boolean) : MessageBinder(outgoing)

class UnknownMessageBinder : MessageBinder(false) {
  /**
   * The same fallback text with a heart in front, so a payload of type "x" without copy text shows
   * "♥ x".
   */
  override fun text(payload: BaseMessage): CharSequence = "♥ " + super.text(payload)
}
