/*
 * A chat-style view that lists ChatMessage items through the adapter set up in registerBinders,
 * with a bottom bar that switches between a horizontal strip of Action buttons and a text input.
 * Typed text and tapped actions both pass through sendMessage, which shows the new message locally
 * and then hands it to the TimeMachineService created in init. The action strip is filled through
 * the MessageListView overrides: setActions only stores a list, and notifyChanged puts it on
 * screen. Tapping or long-pressing a message opens a copy/delete menu, and a confirmed delete goes
 * to the service.
 */
package com.drakeet.purewriter

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Space
import com.drakeet.purewriter.messaging.Action
import com.drakeet.purewriter.messaging.type.ActionText
import com.drakeet.purewriter.messaging.type.LikePureWriter
import com.drakeet.purewriter.messaging.type.Text
import me.drakeet.multitype.Linker
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.register

class TimeMachine @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
  defStyleAttr: Int = 0) : BaseMessageView<ChatMessage>(context, attrs, defStyleAttr),
  MessageListView, ActionBinder.ActionBinderListener {

  private lateinit var actionRecyclerView: RecyclerView
  private lateinit var actionAdapter: MultiTypeAdapter
  /**
   * Holds the list last passed to setActions; it is not shown until notifyChanged copies it into
   * the adapter.
   */
  private var actions: List<Action> = emptyList()
  private lateinit var inputView: EditText
  private lateinit var rightAction: ImageButton
  private val service: TimeMachineService
  private val bottomSpace: Space

  init {
    setBackgroundColor(Color.WHITE)
    // The service is built before attachView, so the attached instance is the same one that later
    // receives sent messages and delete requests.
    service = TimeMachineService(context, this)
    attachView(service)
    bottomSpace = findViewById(R.id.aj)
  }

  override fun inflateView(context: Context, parent: ViewGroup) {
    val view = View.inflate(context, R.layout.cw, parent) as ViewGroup
    actionRecyclerView = view.findViewById(R.id.h)
    actionAdapter = MultiTypeAdapter()
    // RecyclerView only allows stable ids to be switched on before the adapter has observers, so
    // this must come before the adapter is assigned.
    actionAdapter.setHasStableIds(true)
    actionAdapter.register(Action::class,
      ActionBinder(this))
    actionRecyclerView.adapter = actionAdapter
    // Snaps the strip so that items settle against its end edge after a fling.
    val snapHelper = GravitySnapHelper(Gravity.END)
    snapHelper.attachToRecyclerView(actionRecyclerView)

    inputView = view.findViewById(R.id.cx)
    rightAction = view.findViewById(R.id.ey)
    rightAction.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        // Three cases: an empty visible input closes back to the action strip, a visible input
        // with text sends it, and a hidden input gets opened with the keyboard.
        if (inputView.visibility == View.VISIBLE) {
          if (inputView.length() == 0) {
            inputView.visibility = View.INVISIBLE
            actionRecyclerView.visibility = View.VISIBLE
            KeyboardUtils.hideKeyboard(activity)
            rightAction.setImageResource(R.drawable.bo)
          } else if (!TextUtils.isEmpty(inputView.text)) {
            val content: String = EditTexts.getText(inputView)
            sendMessage("Text", Text(content))
            // Clearing the text fires afterTextChanged with length 0, which puts back the eu icon,
            // so the next tap closes the input.
            inputView.setText("")
          }
        } else {
          inputView.visibility = View.VISIBLE
          actionRecyclerView.visibility = View.INVISIBLE
          rightAction.setImageResource(R.drawable.eu)
          inputView.requestFocus()
          KeyboardUtils.showKeyboard(inputView)
          scrollToBottom()
        }
      }
    })
    inputView.addTextChangedListener(object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        // The icon shows what the next tap will do: ev sends the text, eu closes the input.
        if (s.length == 0) rightAction.setImageResource(R.drawable.eu)
        else rightAction.setImageResource(R.drawable.ev)
      }
    })
    inputView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        scrollToBottom()
      }
    })
  }


  private fun scrollToBottom() {
    // Posted so the scroll runs after any pending layout, such as the row for a message that was
    // just added; stopScroll cancels a running fling first.
    recyclerView.post(object : Runnable {
      override fun run() {
        recyclerView.stopScroll()
        recyclerView.scrollToPosition(messages.size - 1)
      }
    })
  }


  @Suppress("SameParameterValue")
  private fun sendMessage(name: String, payload: BaseMessage) {
    val msgId = randomId()
    val senderId = UserIdProvider.userId()
    val timestamp = System.currentTimeMillis()
    // The list holds a single message, and that same list goes to both addMessages and the
    // service.
    val messages = mutableListOf(ChatMessage(msgId, senderId, name, payload, timestamp, 1))
    // The message is added on screen before the service is called, so it appears without waiting
    // on the service.
    addMessages(messages, true)
    service.onSend(messages)
  }


  override fun registerBinders(adapter: MultiTypeAdapter) {
    adapter.register(ChatMessage::class.java)
      .to(TextMessageBinder(true), TextMessageBinder(false),
        ActionMessageBinder(true), ActionMessageBinder(false),
        UnknownMessageBinder())
      // The selector returns the index of one of the binders above
      .withLinker(MessageTypeSelector)
  }


  override fun showActions(actions: List<Action>) {
    actionAdapter.setItems(actions)
  }


  override fun clearActions() {
    actionAdapter.clear()
  }


  override fun setActions(actions: ActionList) {
    this.actions = actions
  }


  // Shows the current action list again after the service changed it.
  override fun notifyChanged() {
    // A copy of the stored list is handed to the adapter, so the adapter and this view do not hold
    // the same list object.
    showActions(ArrayList(actions))
    actionAdapter.notifyDataSetChanged()
  }


  override fun addActionMessage(action: Action) {
    // An action tap is sent under the same name as typed text, but with an ActionText payload
    // built from the action's outputRes string.
    sendMessage("Text", ActionText(context.getString(action.outputRes), action))
  }


  private object MessageTypeSelector : Linker<ChatMessage> {
    override fun index(position: Int, message: ChatMessage): Int {
      // The returned number is an index into the binder list passed to bind() in registerBinders,
      // so reordering that list changes which binder draws each payload. For example, an outgoing
      // ActionText gives 2 and a LikePureWriter gives 4.
      return when (message.payload::class) {
        // Matching uses the exact runtime class, so a subclass of ActionText or LikePureWriter
        // goes to the else branch.
        ActionText::class -> {
          if (message.isOutgoing) 2 else 3
        }
        LikePureWriter::class -> {
          4
        }
        else -> if (message.isOutgoing) 0 else 1
      }
    }
  }


  override fun onMessageClick(view: View, message: ChatMessage) {
    // A plain tap opens the menu only when the tapped view has no click listener of its own and
    // the payload is not LikePureWriter, while a long press always opens it.
    if (!view.hasOnClickListeners() && message.payload !is LikePureWriter) showMessageMenu(message)
  }


  override fun onMessageLongClick(view: View, message: ChatMessage) {
    showMessageMenu(message)
  }


  private fun showMessageMenu(message: ChatMessage) {
    // A Text payload shows its content in the dialog; any other payload gets the generic
    // R.string.fw text.
    val title = if (message.payload is Text) {
      "Message: ${message.payload.text}"
    } else resources.getString(R.string.fw)
    AlertDialog.Builder(context)
      .setMessage(title)
      .setItems(
        R.array.c, DialogInterface.OnClickListener { _, which ->
        when (which) {
          // which is the index of the chosen entry in R.array.c: 0 copies and 1 deletes. Copying
          // does nothing for a payload that is not CopyableContent.
          0 -> {
            // copy
            if (message.payload is CopyableContent) {
              ClipboardUtils.copy(context, message.payload.toCopy())
              showCopiedToast(context)
            }
          }
          1 -> confirmDelete(message)
        }
      })
      .show()
  }


  /**
   * The count of messages is used twice, once to choose the plural form and once as the number
   * shown in it.
   */
  private fun confirmDelete(vararg messages: ChatMessage) {
    AlertDialog.Builder(context, R.style.z)
      .setTitle(resources.getString(R.string.bh) + "?")
      .setMessage(
        resources.getQuantityString(R.plurals.a, messages.size, messages.size))
      .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
          // The view does not remove the rows itself; deletion is left to the service.
          service.deleteMessages(*messages)
        }
      })
      .setNegativeButton(android.R.string.cancel, null)
      .setCancelable(true)
      .show()
  }

  fun setBottomSpaceHeight(height: Int) {
    // Posted to run on a later pass of the main thread. The cast requires the space to sit in a
    // RelativeLayout, and setting layoutParams again triggers a new layout.
    post({
      val params = bottomSpace.layoutParams as RelativeLayout.LayoutParams
      params.height = height
      bottomSpace.layoutParams = params
    })
  }

  /**
   * The cast throws ClassCastException if the view's context is not a WriterActivity, for example
   * a wrapped context.
   */
  private val activity: WriterActivity
    get() = context as WriterActivity
}
