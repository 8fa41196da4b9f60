/*
 * Shows three Facebook target lists (the user's wall, groups and pages) and connects their data
 * and taps to a SelectFacebookTargetPresenter built in onViewCreated. The presenter fills each
 * ListSource's dataModel, and each adapter's itemEvent reports taps back to it. The shared edit
 * state comes from the host, either the parent fragment or the activity, so the chosen target
 * lands where the edit screen reads it.
 */
package app.screen.projects.projects

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.components.system.BaseFragment
import app.screen.NavigationTarget
import com.recngo.release.R
import domain.services.FacebookService as FacebookConnectorApi
import framework.context.list.adapter.ListItemAdapter
import framework.context.list.adapter.display.LayoutItemBinder
import framework.context.list.adapter.source.ItemSource
import framework.context.list.adapter.source.ListSource
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter

class SelectFacebookTargetFragment : BaseFragment<NavigationTarget>(R.layout.select_facebook_target_fragment) {

    /**
     * Offers retry or cancel after a Facebook login failure; the presenter reloads the data on a
     * true answer and leaves the screen on false.
     */
    val errorDialog: DialogAdapter<SelectFacebookTargetFragment> = DialogAdapter(this) { errorDialog }.apply {
        titleText = fromResource(R.string.create_project_error_facebook_login_title)
        messageText = fromResource(R.string.create_project_error_facebook_login_message)
        positiveText = fromResource(R.string.dialog_retry)
        negative()
    }

    /**
     * Gives the same retry or cancel choice, which the presenter uses for network failures.
     */
    val networkErrorDialog: DialogAdapter<SelectFacebookTargetFragment> = DialogAdapter(this) { networkErrorDialog }.apply {
        titleText = fromResource(R.string.create_project_error_facebook_network_title)
        messageText = fromResource(R.string.create_project_error_facebook_network_message)
        positiveText = fromResource(R.string.dialog_retry)
        negative()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each source is keyed by the item's id; the group and page keys below also resolve to id.
        val userSrc = ListSource<FacebookConnectorApi.NamedItem> { id }
        val userAdapter = createAdapter(userSrc)
        setupList(view, R.id.user_list).adapter = userAdapter

        val groupSrc = ListSource<FacebookConnectorApi.GroupEntry> { groupId }
        val groupAdapter = createAdapter(groupSrc)
        setupList(view, R.id.group_list).adapter = groupAdapter

        val pageSrc = ListSource<FacebookConnectorApi.PageEntry> { pageId }
        val pageAdapter = createAdapter(pageSrc)
        setupList(view, R.id.pages_list).adapter = pageAdapter

        // Checks the parent fragment first, then the activity; if neither is an EditStateOwner,
        // setup throws.
        val parent = (parentFragment as? EditProjectFragment.EditStateOwner)
            ?: (activity as? EditProjectFragment.EditStateOwner)
            ?: throw IllegalStateException("Invalid ${EditProjectFragment::class.java.simpleName} host.")

        // navigationTarget must be set beforehand, as Factory.create does; the presenter navigates
        // to it on close, cancel, unhandled error or selection.
        presenters += SelectFacebookTargetPresenter(
            fragmentInteractor(),
            parent.editState,
            navigationTarget!!,
            userSrc.dataModel,
            groupSrc.dataModel,
            pageSrc.dataModel,
            userAdapter.itemEvent,
            groupAdapter.itemEvent,
            pageAdapter.itemEvent,
            ButtonAdapter(view.findViewById(R.id.close)!!),
            errorDialog, networkErrorDialog
        )
    }

    /**
     * Also works for groups and pages, since T only needs a name; each row shows that name in its
     * title view.
     */
    fun <T : FacebookConnectorApi.NamedItem> createAdapter(source: ItemSource<T>): ListItemAdapter<T> = ListItemAdapter(
        source,
        LayoutItemBinder(R.layout.select_facebook_target_item) { itemView: View, target: T ->
            itemView.findViewById<TextView>(R.id.title)!!.text = target.name
        }
    )

    fun setupList(view: View, id: Int): RecyclerView = view.findViewById<RecyclerView>(id)!!.apply {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    }

    companion object Factory {
        /** The factory itself, under the name the projects activity uses. */
        val factory: Factory get() = this

        /**
         * Sets the target to return to before the fragment is shown, because onViewCreated relies
         * on it.
         */
        fun create(targetAfter: NavigationTarget): Fragment = SelectFacebookTargetFragment().apply {
            this.navigationTarget = targetAfter
        }
    }
}

/** The keys the target lists use for groups and pages: their ids. */
private val FacebookConnectorApi.GroupEntry.groupId: String get() = id

private val FacebookConnectorApi.PageEntry.pageId: String get() = id
