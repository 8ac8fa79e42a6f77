/*
 * Hosts a stack of screen fragments in one container and opens a start screen picked by the
 * launching intent. Each show method pops the top entry if it is the same screen, then adds a
 * fresh fragment whose tag and back-stack name are its class's simple name. currentScreenName and
 * onBackPressed compare against those names, so the name is what ties navigation together.
 * Closing, dismissing and leaving the new-ticket screen reset the shared controller and view-model
 * store. Recording and screenshot requests set ShakeSession flags and finish the activity.
 */
package com.syvinor.shake.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelStore

import com.syvinor.shake.R
import com.syvinor.shake.internal.ChatFragment
import com.syvinor.shake.internal.ActivityHistoryFragment
import com.syvinor.shake.internal.DetailItem
import com.syvinor.shake.internal.HistoryDetailFragment
import com.syvinor.shake.internal.HomeFragment
import com.syvinor.shake.internal.InspectFragment
import com.syvinor.shake.internal.NewChatFragment
import com.syvinor.shake.internal.NewTicketFragment
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.ShakeController
import com.syvinor.shake.internal.ShakeNavigator
import com.syvinor.shake.internal.ShakeSession
import com.syvinor.shake.internal.WrapUpListener
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.shake.recording.ScreenRecorder
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.internal.utils.NavigationUtils
import com.syvinor.shake.presentation.BugMarkFragment as TicketMarkFragment
import com.syvinor.shake.ui.base.LoggerActivity

import java.util.ArrayList

internal class ShakeActivity : LoggerActivity(R.layout.shake_sdk_activity), ShakeNavigator, WrapUpListener {

    /**
     * All three come from ServiceLocator when the activity is constructed; every use goes through
     * ?., so a null provider turns that step into a no-op.
     */
    private var shakeController: ShakeController? = ServiceLocator.provideShakeController()
    private var shakeViewModelStore: ViewModelStore? = ServiceLocator.provideViewModelStore()
    private var recorder: ScreenRecorder? = ServiceLocator.provideScreenRecorder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.logEvent("Shake opened.")

        // The bundle is null only on first creation; on recreation the FragmentManager restores
        // the back stack itself, and routing the intent again would push a duplicate screen.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }

        applyTheme()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to the running instance goes through the same routing, so its screen
        // is added on top of the current stack.
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // A missing extra reads as 0 and shows home; 3 with no "ticketId" opens the chat with an
        // empty id, and any value other than 0, 1, 3 or 99 closes the activity.
        val startScreen = intent.getIntExtra("shakeScreen", 0)
        when (startScreen) {
            3 -> {
                val ticketId = intent.getStringExtra("ticketId") ?: ""
                showChat(ticketId)
            }
            1 -> {
                showNewTicket()
            }
            99 -> {
                showNewChat()
            }
            0 -> {
                showHome()
            }
            else -> {
                finish()
            }
        }
    }

    private fun applyTheme() {
        // Without a theme loader the status bar and root view keep their default colours.
        val theme = ServiceLocator.provideThemeLoader() ?: return

        @Suppress("DEPRECATION")
        window.apply {
            // The status bar colour set on the next line only takes effect while this flag is set.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = theme.getBackgroundColor()
        }

        val rootView = findViewById<View>(R.id.shake_sdk_root_view)
        rootView?.setBackgroundColor(theme.getBackgroundColor())
    }

    fun showHome() {
        Logger.log("Home screen displayed")
        // Popping first keeps one home entry on top instead of two; popBackStack is queued, and
        // the pop runs before the add committed below.
        if (currentScreenName() == HomeFragment::class.java.simpleName) {
            supportFragmentManager.popBackStack()
        }

        val homeFragment = HomeFragment()
        val transaction = supportFragmentManager.beginTransaction()
        // add (not replace) leaves the screens below in the container, and the tag and back-stack
        // name must match the names that currentScreenName is compared with.
        transaction.add(
            R.id.shake_sdk_root_view,
            homeFragment,
            HomeFragment::class.java.simpleName
        )
        transaction.addToBackStack(HomeFragment::class.java.simpleName)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    override fun showNewTicket() {
        Logger.log("NewTicket screen displayed")
        if (currentScreenName() == NewTicketFragment::class.java.simpleName) {
            supportFragmentManager.popBackStack()
        }

        val newTicketFragment = NewTicketFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(
            R.id.shake_sdk_root_view,
            newTicketFragment,
            NewTicketFragment::class.java.simpleName
        )
        transaction.addToBackStack(NewTicketFragment::class.java.simpleName)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    override fun showNewChat() {
        Logger.log("New chat screen displayed")
        if (currentScreenName() == NewChatFragment::class.java.simpleName) {
            supportFragmentManager.popBackStack()
        }

        val newChatFragment = NewChatFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(
            R.id.shake_sdk_root_view,
            newChatFragment,
            NewChatFragment::class.java.simpleName
        )
        transaction.addToBackStack(NewChatFragment::class.java.simpleName)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    override fun showChat(ticketId: String) {
        Logger.log("Chat screen displayed")
        // Opening a chat over the new-chat screen replaces it, so back skips the new-chat screen.
        if (currentScreenName() == ChatFragment::class.java.simpleName ||
            currentScreenName() == NewChatFragment::class.java.simpleName
        ) {
            supportFragmentManager.popBackStack()
        }

        val bundle = Bundle()
        bundle.putSerializable("ticketId", ticketId)
        val chatFragment = ChatFragment()
        chatFragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(
            R.id.shake_sdk_root_view,
            chatFragment,
            ChatFragment::class.java.simpleName
        )
        transaction.addToBackStack(ChatFragment::class.java.simpleName)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    override fun showActivityHistory() {
        Logger.log("Activity history screen displayed")
        if (currentScreenName() == ActivityHistoryFragment::class.java.simpleName) {
            supportFragmentManager.popBackStack()
        }

        val activityHistoryFragment = ActivityHistoryFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(
            R.id.shake_sdk_root_view,
            activityHistoryFragment,
            ActivityHistoryFragment::class.java.simpleName
        )
        transaction.addToBackStack(ActivityHistoryFragment::class.java.simpleName)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    override fun showHistoryDetail(title: Int, items: ArrayList<DetailItem>) {
        Logger.log("Activity history detail screen displayed")
        if (currentScreenName() == HistoryDetailFragment::class.java.simpleName) {
            supportFragmentManager.popBackStack()
        }

        val bundle = Bundle()
        // The whole list goes in as one Serializable ArrayList, so each DetailItem must be
        // serializable for the arguments to be saved.
        bundle.putSerializable("detailFragment", items)
        bundle.putInt("detailFragmentTitle", title)
        val historyDetailFragment = HistoryDetailFragment()
        historyDetailFragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(
            R.id.shake_sdk_root_view,
            historyDetailFragment,
            HistoryDetailFragment::class.java.simpleName
        )
        transaction.addToBackStack(HistoryDetailFragment::class.java.simpleName)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    override fun showTicketMark(attachment: Attachment) {
        Logger.log("TicketMark screen displayed")
        // TicketMarkFragment is an import alias, so the name compared and stored here is the real
        // class's simple name, BugMarkFragment.
        if (currentScreenName() == TicketMarkFragment::class.java.simpleName) {
            supportFragmentManager.popBackStack()
        }

        val bundle = Bundle()
        // Only the attachment's id is passed, not the attachment itself.
        bundle.putSerializable("attachmentId", attachment.id)
        val ticketMarkFragment = TicketMarkFragment()
        ticketMarkFragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(
            R.id.shake_sdk_root_view,
            ticketMarkFragment,
            TicketMarkFragment::class.java.simpleName
        )
        transaction.addToBackStack(TicketMarkFragment::class.java.simpleName)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    override fun showInspect() {
        Logger.log("Inspect screen displayed")
        if (currentScreenName() == InspectFragment::class.java.simpleName) {
            supportFragmentManager.popBackStack()
        }

        val inspectFragment = InspectFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(
            R.id.shake_sdk_root_view,
            inspectFragment,
            InspectFragment::class.java.simpleName
        )
        transaction.addToBackStack(InspectFragment::class.java.simpleName)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    override fun recordVideo() {
        Logger.log("Record video pressed")

        // The session is marked hidden and the recording request recorded before the recorder
        // starts, and the activity finishes right after.
        ShakeSession.setIsShakeVisible(false)
        ShakeSession.setIsRecordVideoRequested(true)

        recorder?.start()

        finish()
    }

    override fun grabScreenshot() {
        Logger.log("Grab screenshot pressed")

        ShakeSession.setIsShakeVisible(false)
        // Nothing is captured here; the flag is left for whoever reads ShakeSession after the
        // activity finishes.
        ShakeSession.setIsScreenshotRequested(true)

        finish()
    }

    override fun closeShake() {
        // Same as dismissShake except onClose gets true and the recorder is left running.
        Logger.logEvent("Shake closed")
        ShakeSession.setIsShakeVisible(false)

        clearSession()
        shakeController?.onClose(true)

        ShakeSession.getReportConfiguration()?.shakeDismissListener?.onShakeDismiss()

        finish()
    }

    override fun dismissShake() {
        Logger.logEvent("Shake closed")
        ShakeSession.setIsShakeVisible(false)

        clearSession()
        shakeController?.onClose(false)

        ShakeSession.getReportConfiguration()?.shakeDismissListener?.onShakeDismiss()

        // isTaskRoot is false when another activity sits below this one in the task; only then is
        // the recorder stopped.
        if (!isTaskRoot) {
            recorder?.stop()
        }

        finish()
    }

    private fun clearSession() {
        // ViewModelStore.clear calls onCleared on every view model it holds and empties it, so
        // screens opened later get new view models.
        shakeController?.reset()
        shakeViewModelStore?.clear()
    }

    private fun currentScreenName(): String {
        // An empty stack gives "", which matches no class name, so the show methods add without
        // popping.
        val entryCount = supportFragmentManager.backStackEntryCount
        val entry = if (entryCount > 0) {
            supportFragmentManager.getBackStackEntryAt(entryCount - 1)
        } else null

        return entry?.name ?: ""
    }

    override fun onBackPressed() {
        Logger.log("Navigated back")
        // The navigation hook runs before the back stack changes.
        NavigationUtils.onBackNavigated(this)

        val entryCount = supportFragmentManager.backStackEntryCount
        val entry = supportFragmentManager.getBackStackEntryAt(entryCount - 1)
        // Leaving a new-ticket screen at any depth discards the session state.
        if (entry.name == NewTicketFragment::class.java.simpleName) {
            clearSession()
        }

        // With one entry left, back from a new-ticket, chat or new-chat screen swaps it for home,
        // e.g. stack [NewTicketFragment] becomes [HomeFragment]; from [HomeFragment] it dismisses;
        // with two or more entries the system pops the top one.
        if (entryCount == 1) {
            if (entry.name == NewTicketFragment::class.java.simpleName ||
                entry.name == ChatFragment::class.java.simpleName ||
                entry.name == NewChatFragment::class.java.simpleName
            ) {
                supportFragmentManager.popBackStack()
                showHome()
            } else {
                dismissShake()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun navigateBack() {
        // Screens that request back go through the same path as the system back button.
        onBackPressed()
    }

    /** The screenshot mark screen is done: back to the ticket. */
    override fun onWrapUp() = navigateBack()
}
