/*
 * Runs a chat-style screen for a WriterActivity. On create it builds a list of quick actions,
 * hands them to the ActionBridge and posts a guide text once. Messages are paged from the Room
 * message store, shown in the view and marked delivered on an io thread. Sent messages go through
 * onSend, which drops muted actions, answers action texts through a delayed sendMessage and saves
 * them; each reply then passes through onSend itself and is saved. Subscriptions in disposables
 * end in onDestroy, and the AutoDispose chains end with the activity or owner lifecycle.
 */
package com.drakeet.purewriter

import android.annotation.SuppressLint
import android.arch.lifecycle.DefaultLifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import com.crashlytics.android.answers.CustomEvent
import com.drakeet.purewriter.messaging.Action
import com.drakeet.purewriter.messaging.EchoAction
import com.drakeet.purewriter.messaging.MutedAction
import com.drakeet.purewriter.messaging.type.ActionText
import com.drakeet.purewriter.messaging.type.LikePureWriter
import com.drakeet.purewriter.messaging.type.Text
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class TimeMachineService(context: Context, actionBridge: ActionBridge) : BasePresenter<Message>(context), DefaultLifecycleObserver {

    companion object {
        /**
         * Held in the companion so the item initActions adds is the same one the ProPurchasedEvent
         * filter later removes.
         */
        private val pureMosaicAction = Action(R.string.pureMosaic)
    }

    /**
     * Stays null until initActions runs in onCreate, so every later `!!` use depends on onCreate
     * having happened first.
     */
    private var actions: ActionList? = null
    /**
     * attachView must run before loadMessages, onSend or any delayed reply fires, or reading this
     * lateinit field throws.
     */
    private lateinit var view: MessageView<Message>
    private val actionBridge: ActionBridge = actionBridge
    private val disposables = CompositeDisposable()
    private val messageStore = Room.getInstance().messageStore

    init {
        // Registering here is what delivers the onCreate and onDestroy callbacks below; it needs
        // WriterBridge to resolve this context to a WriterActivity.
        activity().lifecycle.addObserver(this)
    }

    private val messageGuideAction = Action(R.string.messageGuide, R.string.messageGuideEcho)

    override fun attachView(view: MessageView<Message>) {
        this.view = view
    }

    override fun onCreate(owner: LifecycleOwner) {
        // initActions must run first because the filter below dereferences actions.
        initActions()
        // The Pure Mosaic action is dropped once this event arrives.
        RxBus.flowable(ProPurchasedEvent::class)
              .observeOn(AndroidSchedulers.mainThread())
              .filter { actions!!.remove(pureMosaicAction) }
              .`as`(AutoDispose.autoDisposable<ProPurchasedEvent>(AndroidLifecycleScopeProvider.from(owner)))
              .subscribe { actionBridge.notifyChanged() }
        // defer reads the preference at subscribe time on the io scheduler rather than on the main
        // thread.
        disposables.add(Observable.defer {
              Observable.just(shared(this).getBoolean("show_message_guide", true))
        }
              .filter { show -> show }
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe {
              // The flag is cleared only after the guide is posted, so later onCreate calls filter
              // it out and it shows once.
              sendText("Guide", getString(R.string.timeMachineGuide))
              val editor = shared(this).edit()
              editor.putBoolean("show_message_guide", false)
              editor.apply()
        }
        )
    }

    @SuppressLint("CheckResult")
    override fun loadMessages(time: Long, refresh: Boolean) {
        view.showLoading()
        // An empty page shows the empty state and ends the chain without adding anything;
        // doFinally hides the loader either way.
        messageStore.getMessagesBefore(20, time)
              .filter {
                    view.showEmpty(it.isEmpty())
                    it.isNotEmpty()
              }
              .map { it.reversed() }
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .doFinally { view.hideLoading() }
              .subscribe {
              // The reversed page goes in at index 0, ahead of the messages already shown.
              view.addMessages(0, it, false)
              handleMessages(it)
        }
        // On refresh, messages since the same time are also loaded; only that subscription is kept
        // in disposables.
        if (refresh) {
            loadNewerMessages(time)
        }
    }

    /**
     * Synchronized so concurrent callers add to disposables one at a time.
     */
    @Synchronized
    private fun loadNewerMessages(time: Long) {
        disposables.add(messageStore.getMessagesSince(time)
              .filter { it.isNotEmpty() }
              .map { it.reversed() }
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe {
              view.appendMessages(it, true)
              handleMessages(it)
        })
    }

    @SuppressLint("CheckResult")
    private fun handleMessages(messages: List<Message>) {
        // Runs off the main thread. Only messages whose status is not already 1 are set to 1 and
        // written, so a list that is all 1s causes no store call.
        Single.just(messages)
              .subscribeOn(Schedulers.io())
              .subscribe {
              val changed = ArrayList<Message>()
              for (message in it) {
                    if (message.status != 1) {
                        message.status = 1
                        changed.add(message)
                    }
              }
              if (changed.isNotEmpty()) {
                    messageStore.markDelivered(changed)
              }
        }
    }

    @SuppressLint("CheckResult")
    override fun onSend(messages: MutableList<Message>) {
        // An explicit iterator lets muted actions be removed while looping. Removed messages are
        // neither handled nor saved.
        val iterator = messages.iterator()
        while (iterator.hasNext()) {
            val message = iterator.next()
            if (!message.isOutgoing || message.content !is ActionText) {
                continue
            }
            val action = (message.content as ActionText).action
            if (action is MutedAction) {
                iterator.remove()
                handleMutedAction(action)
            }
        }
        // Every remaining ActionText is handled here, including ones that are not outgoing.
        messages.filter { it.content is ActionText }
              .forEach { handleAction(it.content as ActionText) }
        // Saves what is left on io; the backup flag is set only after the save completes.
        Completable.fromAction { messageStore.saveMessages(messages) }
              .subscribeOn(Schedulers.io())
              .subscribe { AutoBackupService.setBackupPending(true) }
    }

    fun deleteMessages(vararg messages: Message) {
        // The store delete runs on io. The same objects are then taken out of the view's list on
        // main, bound to the activity lifecycle.
        Completable.fromAction { messageStore.deleteMessages(*messages) }
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(activity())))
              .subscribe {
              view.messageStore.removeAll(messages)
              view.refresh()
        }
    }

    fun addMessages(vararg messages: Message) {
        val completable = Completable.fromAction { messageStore.addMessages(*messages) }
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
        // Ties this write to the activity lifecycle, as deleteMessages does.
        val provider = AndroidLifecycleScopeProvider.from(activity())
        completable.`as`(AutoDispose.autoDisposable<Any>(provider))
              .subscribe {
              messages.forEach {
                    view.messageStore.remove(it)
              }
              view.refresh()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Only the composite is disposed here; AutoDispose chains end with their lifecycle.
        disposables.dispose()
    }

    private fun handleAction(action: ActionText) {
        // Branches are tested in order, so an EchoAction replies with its echo text before any
        // nameRes case is checked.
        when {
            action.action is EchoAction -> sendText(
                  action.text, getString((action.action as EchoAction).echoRes)
            )
            action.action.nameRes == R.string.copyDate -> copyDate()
            action.action.nameRes == R.string.likePureWriter -> sendMessage(
                  "LikePureWriter",
                  "LikePureWriter",
                  LikePureWriter(getString(R.string.shareText)),
                  true
            )
            // Sums countWords over every article outside "PW_Trash" on io. For example, articles
            // of 100 and 50 words plus one trashed article give a reply of "text: 150".
            action.action.nameRes == R.string.wordCount -> Room.getInstance().articleDao
                  .getAll()
                  .subscribeOn(Schedulers.io())
                  .map { articles ->
                        var count = 0
                        for (article in articles) {
                            if (article.folderId != "PW_Trash") {
                                count += activity().writerDelegate.countWords(article.content)
                            }
                        }
                        count
                  }
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe {
                  sendText(action.text, action.text + ": " + it)
            }
            // Replies with the action text followed by the setting stored under the activity's
            // key.
            action.action.nameRes == R.string.messageGuide -> sendText(
                  action.text,
                  action.text + ": " + activity().settingDao.getValue(
                        activity().getKey()
                  )
            )
            // Clears the articles, then starts WriterActivity again.
            action.action.nameRes == R.string.clearArticles -> {
                Room.getInstance().articleDao.clear()
                WriterActivity.start(this)
            }
            action.action.nameRes == R.string.pureMosaic -> {
                ContextUtils.openPackage(this, "me.drakeet.puremosaic")
                Analytics.getInstance().logCustom(CustomEvent("PureMosaicMenuClick"))
            }
        }
    }

    private fun handleMutedAction(action: MutedAction) {
    }

    private fun initActions() {
        // Order matters: copyDate is added first, so the guide action inserted at index 1 lands
        // right after it.
        actions = ActionList()
        actions!!.add(R.string.copyDate)
        updateGuideAction()
        if (Settings.isChinese(Locale.getDefault())) {
            // Added only for a Chinese default locale.
            actions!!.add(Action(R.string.likePureWriter, R.string.likePureWriter, "\u2665\ufe0e "))
        }
        actions!!.add(R.string.wordCount, R.string.wordCountEcho)
        // Pure Mosaic is offered only to non-pro users who do not have that package installed.
        if (!activity().billing.isPro() && !ContextUtils.isInstalled(
                    this,
                    "me.drakeet.puremosaic"
            )
        ) {
            actions!!.add(pureMosaicAction)
        }

        actionBridge.setActions(actions!!)

        // Notify after setActions so the bridge redraws with the full list.
        actionBridge.notifyChanged()
        // Each ActionBridgeEvent checks the guide action again against MessageGuide.isHidden and
        // refreshes the bridge.
        RxBus.flowable(ActionBridgeEvent::class)
              .`as`(AutoDispose.autoDisposable<ActionBridgeEvent>(AndroidLifecycleScopeProvider.from(activity())))
              .subscribe {
              updateGuideAction()
              actionBridge.notifyChanged()
        }
    }

    // Adds the guide action at the second position or removes it again.
    private fun updateGuideAction() {
        // The contains check stops duplicate inserts. When the guide is hidden but not in the
        // list, or shown and already in it, nothing changes.
        val contains = actions!!.contains(messageGuideAction)
        if (!MessageGuide.isHidden(this) && !contains) {
            actions!!.add(1, messageGuideAction)
        } else if (contains && MessageGuide.isHidden(this)) {
            actions!!.remove(messageGuideAction)
        }
    }

    private fun activity(): WriterActivity {
        return WriterBridge.of(this)
    }

    private fun copyDate() {
        // Uses the default locale's date style; the same string is copied and echoed.
        val date = DateFormat.getDateInstance().format(Date())
        ClipboardUtils.copy(this, date)
        sendText("CopyDate", getString(R.string.date) + ": " + date)
    }

    private fun sendText(fromUserId: String, text: String) {
        sendMessage(
              fromUserId,
              "Text",
              Text(text), true
        )
    }

    private fun sendMessage(fromUserId: String, type: String, content: BaseMessage, isFresh: Boolean) {
        // Waits 300 ms on a new thread before building the reply on main. It gets a random id, the
        // current time and status 1, so handleMessages will not rewrite it. onSend then saves it.
        // Kept in disposables so onDestroy cancels pending replies.
        disposables.add(Completable.timer(300, TimeUnit.MILLISECONDS)
              .subscribeOn(Schedulers.newThread())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe {
              val message = Message(
                    randomId(),
                    fromUserId,
                    type,
                    content,
                    System.currentTimeMillis(),
                    1
              )
              val messages = mutableListOf(message)
              view.appendMessages(messages, isFresh)
              onSend(messages)
        })
    }
}
