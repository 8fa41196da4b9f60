/*
 * Shows subscription plan cards and a list of purchasable features, and lets a presenter fill them
 * in. onViewCreated looks up the card containers, hides them with clearUI, then hands
 * SubscriptionPresenter the plan and feature callbacks, progress show/hide lambdas, the restore
 * button and three dialogs. The three plan callbacks reveal their card, set its texts and badges
 * from the active flag, and return a buy-button adapter only when the plan is not active. The
 * feature callbacks inflate rows into products, which clearUI empties again. The lateinit views
 * are assigned before the presenter is built, so the callbacks can use them.
 */
package app.screen.projects.subscription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.components.system.BaseActivity
import app.components.system.BaseFragment
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.recngo.release.R
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter
import org.koin.android.ext.android.inject
import tracking.AnalyticsTracker

/**
 * Fragment inflated from subscription_fragment. The Unit type argument is passed to BaseFragment
 * as is.
 */
class SubscriptionsFragment : BaseFragment<Unit>(R.layout.subscription_fragment)
{
    /**
     * Left empty so that the build() extension at the end of the file has a receiver, allowing
     * SubscriptionsFragment.build().
     */
    companion object
    {

    }

    /**
     * Resolved through Koin on first access, then reused for the screen-open and screen-resume
     * events.
     */
    private val analytics: AnalyticsTracker by inject()
    /**
     * Built on first access with LazyThreadSafetyMode.NONE, so there is no locking. The second
     * argument is a lambda that reads this same property; evaluated after initialization it yields
     * the already-built dialog.
     */
    private val successfulRestoreDialog: DialogAdapter<SubscriptionsFragment> by lazy(LazyThreadSafetyMode.NONE) { DialogAdapter(this) { successfulRestoreDialog }.apply {
        titleText = fromResource(R.string.purchase_restore_success_title)
        messageText = fromResource(R.string.purchase_restore_success_message)
        positiveText = fromResource(R.string.dialog_ok) } }
    /**
     * Same construction as the success dialog, with the restore-failure texts.
     */
    private val failedToRestoreDialog: DialogAdapter<SubscriptionsFragment> by lazy(LazyThreadSafetyMode.NONE) { DialogAdapter(this) { failedToRestoreDialog }.apply {
        titleText = fromResource(R.string.purchase_restore_fail_title)
        messageText = fromResource(R.string.purchase_restore_fail_message)
        positiveText = fromResource(R.string.dialog_ok) } }
    /**
     * Given to the presenter for product-loading failures; the shared OK button text comes from
     * dialog_ok.
     */
    private val failedToLoadProductsDialog: DialogAdapter<SubscriptionsFragment> by lazy(LazyThreadSafetyMode.NONE) { DialogAdapter(this) { failedToLoadProductsDialog }.apply {
        titleText = fromResource(R.string.purchase_load_fail_title)
        messageText = fromResource(R.string.purchase_load_fail_message)
        positiveText = fromResource(R.string.dialog_ok) } }

    /**
     * These views are assigned in onViewCreated. Reading them earlier, for example through
     * clearUI, throws UninitializedPropertyAccessException.
     */
    lateinit var contentScrollView: NestedScrollView
    lateinit var sevendayPlan: View
    lateinit var monthlyPlan: View
    lateinit var yearlyPlan: View
    lateinit var products: ViewGroup

    /**
     * Logs on every resume, whereas the open event is logged once per view creation.
     */
    override fun onResume()
    {
        super.onResume()

        analytics.logScreenResumed("subscriptions")
    }

    /**
     * The order of steps here is required. The views must be found before clearUI and the
     * presenter's callbacks touch them, and the progress indicator is hidden only after the
     * presenter has been constructed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        // Track screen open
        analytics.logScreenOpened("subscriptions")

        // Find subscription plans
        contentScrollView = view.findViewById(R.id.content_scroll_view)!!
        sevendayPlan = view.findViewById(R.id.layout_sevenday)!!
        monthlyPlan = view.findViewById(R.id.layout_monthly)!!
        yearlyPlan = view.findViewById(R.id.layout_yearly)!!
        products = view.findViewById(R.id.products)!!

        // Starts with every card invisible and no feature rows. Each card becomes visible only
        // when the presenter calls its init callback.
        clearUI()

        // Init presenter
        val presenter = SubscriptionPresenter(
            interactor(),
            requireActivity(),
            ::initMonthlyPro,
            ::initYearlyPro,
            ::initSevenDay,
            ::addInactiveFeature,
            ::addActiveFeature,
            ::clearUI,
            ::close,
            failedToLoadProductsDialog,
            { view.findViewById<CircularProgressIndicator>(R.id.progress)!!.hide() },
            { view.findViewById<CircularProgressIndicator>(R.id.progress)!!.show() },
            ButtonAdapter(view.findViewById(R.id.restore)!!),
            successfulRestoreDialog,
            failedToRestoreDialog)

        // Retain presenter
        presenters.add(presenter)

        // Hide progress indicator
        view.findViewById<CircularProgressIndicator>(R.id.progress)!!.hide()

        // Handle click actions
        ButtonAdapter(view.findViewById<View>(R.id.cancel)!!) { close() }
    }

    /**
     * Plan cards and the scroll view use INVISIBLE rather than GONE, so they keep their layout
     * space. removeAllViews drops every feature row, so calling this before re-adding rows
     * prevents duplicates.
     */
    fun clearUI()
    {
        contentScrollView.setVisibility(View.INVISIBLE)
        sevendayPlan.setVisibility(View.INVISIBLE)
        monthlyPlan.setVisibility(View.INVISIBLE)
        yearlyPlan.setVisibility(View.INVISIBLE)
        products.removeAllViews()
    }

    /**
     * If the host activity is not a BaseActivity, or the fragment is detached, the cast yields
     * null and nothing happens.
     */
    private fun close() { (activity as? BaseActivity)?.closeFragment(this@SubscriptionsFragment) }

    /**
     * Only this plan callback uses lifetime. The returned adapter depends only on active: a
     * non-null ButtonAdapter when active is false, null otherwise, even in the lifetime branch.
     */
    private fun initMonthlyPro(
        buyTitle: String,
        active: Boolean,
        renewText: String?,
        buyEnabled: Boolean,
        lifetime: Boolean): ButtonAdapter?
    {
        contentScrollView.setVisibility(View.VISIBLE)
        monthlyPlan.setVisibility(View.VISIBLE)

        // The lifetime branch ignores buyTitle, renewText and buyEnabled. It shows fixed resource
        // texts, an enabled visible buy button, and an activated card.
        if (lifetime)
        {
            // Set title
            monthlyPlan.findViewById<TextView>(R.id.title)!!.setText(R.string.subscription_plan_lifetime_title)

            // Set description
            monthlyPlan.findViewById<TextView>(R.id.description)!!.setText(R.string.subscription_plan_lifetime_description)

            // Set buy button
            monthlyPlan.findViewById<TextView>(R.id.buy)!!.apply {
                setText(R.string.subscription_plan_lifetime_price)
                setVisibility(View.VISIBLE)
                setEnabled(true)
            }

            // Activate plan selector
            monthlyPlan.setActivated(true)

        } else
        {
            // Set title
            monthlyPlan.findViewById<TextView>(R.id.title)!!.setText(R.string.subscription_plan_monthly_title)

            // Set description
            monthlyPlan.findViewById<TextView>(R.id.description)!!.setText(R.string.subscription_plan_monthly_description)

            // Set buy button
            monthlyPlan.findViewById<TextView>(R.id.buy)!!.apply {
                setText(buyTitle)
                // INVISIBLE keeps the button's space. For example, with active=true the buy button
                // and period are hidden while the active badge and renew date show, and with
                // active=false the reverse.
                setVisibility(if (active) View.INVISIBLE else View.VISIBLE)
                setEnabled(buyEnabled)
            }

            // Set period
            monthlyPlan.findViewById<TextView>(R.id.period)!!.apply {
                setText(R.string.subscription_plan_monthly_period)
                // This is the inverse of the active badge, so an owned plan shows its renewal date
                // in place of the period text.
                setVisibility(if(!active) View.VISIBLE else View.INVISIBLE)
            }

            // Set active view
            monthlyPlan.findViewById<View>(R.id.active)!!.setVisibility(if(active) View.VISIBLE else View.GONE)

            // Set renew date view
            monthlyPlan.findViewById<TextView>(R.id.renew)!!.apply {
                // renewText may be null; it is displayed only while the plan is active.
                setText(renewText)
                setVisibility(if(active) View.VISIBLE else View.GONE)
            }

            // Activate plan selector
            monthlyPlan.setActivated(active)
        }

        // Setup buy button
        return if(!active) ButtonAdapter(monthlyPlan.findViewById<View>(R.id.buy)!!) else null
    }

    /**
     * The lifetime argument is accepted to match the callback signature but is not read. The
     * yearly card always uses its own fixed title, description and period.
     */
    private fun initYearlyPro(
        buyTitle: String,
        active: Boolean,
        renewText: String?,
        buyEnabled: Boolean,
        lifetime: Boolean): ButtonAdapter?
    {
        contentScrollView.setVisibility(View.VISIBLE)
        yearlyPlan.setVisibility(View.VISIBLE)

        // Set title
        yearlyPlan.findViewById<TextView>(R.id.title)!!.setText(R.string.subscription_plan_yearly_title)

        // Set description
        yearlyPlan.findViewById<TextView>(R.id.description)!!.setText(R.string.subscription_plan_yearly_description)

        // Set buy button
        yearlyPlan.findViewById<TextView>(R.id.buy)!!.apply {
            setText(buyTitle)
            setVisibility(if (active) View.INVISIBLE else View.VISIBLE)
            setEnabled(buyEnabled)
        }

        // Set period
        yearlyPlan.findViewById<TextView>(R.id.period)!!.apply {
            setText(R.string.subscription_plan_yearly_period)
            setVisibility(if(!active) View.VISIBLE else View.INVISIBLE)
        }

        // Set active view
        yearlyPlan.findViewById<View>(R.id.active)!!.setVisibility(if(active) View.VISIBLE else View.GONE)

        // Set renew date view
        yearlyPlan.findViewById<TextView>(R.id.renew)!!.apply {
            setText(renewText)
            setVisibility(if(active) View.VISIBLE else View.GONE)
        }

        // Activate plan selector
        yearlyPlan.setActivated(active)

        // Setup buy button
        return if(!active) ButtonAdapter(yearlyPlan.findViewById<View>(R.id.buy)!!) else null
    }

    /**
     * Same flow as the yearly card for the seven-day plan, again without reading lifetime.
     */
    private fun initSevenDay(
        buyTitle: String,
        active: Boolean,
        renewText: String?,
        buyEnabled: Boolean,
        lifetime: Boolean): ButtonAdapter?
    {
        contentScrollView.setVisibility(View.VISIBLE)
        sevendayPlan.setVisibility(View.VISIBLE)

        // Set title
        sevendayPlan.findViewById<TextView>(R.id.title)!!.setText(R.string.subscription_plan_sevenday_title)

        // Set description
        sevendayPlan.findViewById<TextView>(R.id.description)!!.setText(R.string.subscription_plan_sevenday_description)

        // Set buy button
        sevendayPlan.findViewById<TextView>(R.id.buy)!!.apply {
            setText(buyTitle)
            setVisibility(if (active) View.INVISIBLE else View.VISIBLE)
            setEnabled(buyEnabled)
        }

        // Set period
        sevendayPlan.findViewById<TextView>(R.id.period)!!.apply {
            setText(R.string.subscription_plan_sevenday_period)
            setVisibility(if(!active) View.VISIBLE else View.INVISIBLE)
        }

        // Set active view
        sevendayPlan.findViewById<View>(R.id.active)!!.setVisibility(if(active) View.VISIBLE else View.GONE)

        // Set renew date view
        sevendayPlan.findViewById<TextView>(R.id.renew)!!.apply {
            setText(renewText)
            setVisibility(if(active) View.VISIBLE else View.GONE)
        }

        // Activate plan selector
        sevendayPlan.setActivated(active)

        // Setup buy button
        return if(!active) ButtonAdapter(sevendayPlan.findViewById<View>(R.id.buy)!!) else null
    }

    /**
     * Adds one feature row. resTitle and resDescription are string resource entry names resolved
     * with getIdentifier. An unknown name gives identifier 0, and getString then throws
     * Resources.NotFoundException.
     */
    private fun addInactiveFeature(
        resTitle: String,
        resDescription: String,
        buyTitle: String,
        buyEnabled: Boolean): ButtonAdapter
    {
        val inflater = LayoutInflater.from(products.context)
        // Inflated with attachToRoot false so the row gets layout params from products. It is
        // added explicitly after its texts are set.
        val view = inflater.inflate(R.layout.subscription_fragment_feature_item, products, false)

        // Set title and description
        view.findViewById<TextView>(R.id.title)!!.setText(getString(resources.getIdentifier(resTitle, "string", requireContext().packageName)))
        view.findViewById<TextView>(R.id.description)!!.setText(getString(resources.getIdentifier(resDescription, "string", requireContext().packageName)))

        // Set product buy button
        view.findViewById<TextView>(R.id.buy)!!.apply {
            // buyEnabled only disables the button; the adapter for it is still returned to the
            // caller.
            setText(buyTitle)
            setEnabled(buyEnabled)
        }

        // Add to products list
        products.addView(view)

        // Setup buy button
        return ButtonAdapter(view.findViewById<View>(R.id.buy)!!)
    }

    /**
     * Adds an owned feature row. Unlike the inactive row it has no buy button and returns nothing;
     * it shows renewText instead.
     */
    private fun addActiveFeature(
        resTitle: String,
        resDescription: String,
        renewText: String?)
    {
        val inflater = LayoutInflater.from(products.context)
        val view = inflater.inflate(R.layout.subscription_fragment_active_feature_item, products, false)

        // Set title and description
        view.findViewById<TextView>(R.id.title)!!.setText(getString(resources.getIdentifier(resTitle, "string", requireContext().packageName)))
        view.findViewById<TextView>(R.id.description)!!.setText(getString(resources.getIdentifier(resDescription, "string", requireContext().packageName)))
        view.findViewById<TextView>(R.id.renew)!!.setText(renewText)

        // Add to products list
        products.addView(view)
    }
}

/**
 * Factory reached through the empty companion object; it creates the fragment with no arguments
 * bundle.
 */
fun SubscriptionsFragment.Companion.build() = SubscriptionsFragment()
