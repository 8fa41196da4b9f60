/*
 * Base activity for the projects screen that turns NavigationTarget values into fragment
 * transactions on the toolbar, left and overlay containers, and hands every target that is not a
 * ProjectInit to showAccountTarget. An intent carrying a target first calls the newTargetIntent
 * hook, then posts navigateTo to the main looper. currentTarget is shared state: navigateTo
 * records it, while back handling and the choice of animations read it. Between onResume and
 * onPause it registers link callbacks with LinkListeners that post dialog runnables, and it clears
 * them again on pause.
 */
package app.screen.projects

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import androidx.annotation.AnimRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.screen.NavDrawerActivity
import app.screen.NavigationTarget
import app.screen.appComponent
import app.screen.projects.external.ConnectAsExternalFragment
import app.screen.projects.external.build
import app.screen.projects.login.ChangePasswordFragment
import app.screen.projects.login.CreateAccountFragment
import app.screen.projects.login.PasswordResetFragment
import app.screen.projects.projects.EditProjectFragment
import app.screen.projects.projects.EditProjectPresenter
import app.screen.projects.projects.SelectFacebookTargetFragment
import app.screen.projects.projects.manager.ProjectManagerFragment
import app.screen.projects.subscription.SubscriptionRequiredDialog
import app.screen.projects.subscription.SubscriptionsFragment
import app.screen.projects.subscription.build
import app.screen.projects.toolbar.ProjectsToolbarFragment
import com.recngo.release.R
import framework.datamodel.event.DataModels
import app.navigation.ScreenRouter
import links.LinkListeners
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AccountViewModel
import utils.UserPreferences

abstract class ProjectsActivity : NavDrawerActivity(R.layout.projects_nav),
  EditProjectFragment.EditStateOwner, SubscriptionRequiredDialog.OnSubscribeListener {

  /**
   * Last ProjectInit target passed to navigateTo; it stays null until the first navigation, which
   * is why the first layout appears without animation.
   */
  var currentTarget: NavigationTarget? = null
  private val prefsProvider: UserPreferences by inject()
  @get:JvmName("getProjectsAccountViewModel")
  private val accountViewModel: AccountViewModel by viewModel()
  /**
   * Handed out through getEditState so that EditProjectFragment can share its edit state with the
   * activity.
   */
  private val editState = DataModels.Value<EditProjectPresenter.ProjectEditState?>(null)
  val busyFlag = DataModels.Value<Boolean>(false)
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun onFragmentClosed(fragment: Fragment) {
    when (fragment) {
      is CreateAccountFragment -> navigateTo(NavigationTarget.Login)
      is EditProjectFragment -> navigateTo(NavigationTarget.Projects)
      is SubscriptionsFragment -> navigateTo(NavigationTarget.Projects)
      is ChangePasswordFragment -> navigateTo(NavigationTarget.Projects)
      is PasswordResetFragment -> navigateTo(NavigationTarget.Login)
    }
  }

  override fun configureMenu(menu: Menu) {
    listOf(
      R.id.switch_project,
      R.id.project_settings
    ).forEach { id ->
      menu.findItem(id)?.isVisible = false
    }
  }

  /**
   * By default this only calls showProjectPanel, which does nothing here; subclasses override
   * either method.
   */
  open fun newTargetIntent(target: NavigationTarget.ProjectInit) = showProjectPanel(target)

  /** Shows the side panel for the target; phones have none. */
  open fun showProjectPanel(tab: NavigationTarget.ProjectInit) {
  }

  fun handleNavigationIntent(intent: Intent) {
    // A missing extra, or one that is not a ProjectInit, becomes null through the safe cast, and
    // the activity then logs it and finishes.
    val target = intent.getSerializableExtra("NavigationTarget") as? NavigationTarget.ProjectInit
    target?.let {
      newTargetIntent(it)
      // Posted, so the navigation runs after the current main-thread work, such as onCreate, has
      // finished.
      mainHandler.post { navigateTo(it) }
    } ?: with(appComponent()) {
      logger.error("Invalid target: $target")
      finish()
    }
  }

  fun replaceFragment(
    transaction: FragmentTransaction, containerViewId: Int, fragment: Fragment?,
    @AnimRes enter_anim: Int, @AnimRes exit_anim: Int
  ) {
    // The same animations are used for pops, so going back animates like going forward.
    transaction.setCustomAnimations(enter_anim, exit_anim, enter_anim, exit_anim)

    // With no current fragment and a null new fragment, both classes and tags compare as null, so
    // the check passes and the remove branch has nothing to remove.
    val currentFragment = supportFragmentManager.findFragmentById(containerViewId)
    // Leave the container alone when it holds a fragment of the same class but with another tag
    if (
      currentFragment?.javaClass == fragment?.javaClass &&
      currentFragment?.tag != fragment?.tag
    ) return

    // A null fragment means the container should be emptied, so any fragment it holds is removed.
    fragment?.let {
      // Replace is just a wrapper for: add() and remove() in the way that only
      // one fragment can exist in one container
      transaction.replace(containerViewId, it)
    } ?: run {
      currentFragment?.let {
        transaction.remove(it)
      }
    }
  }

  override fun navigateTo(target: NavigationTarget): Boolean {
    return when (target) {
      is NavigationTarget.ProjectInit -> {
        val prevTarget = currentTarget
        // While finishing, no transaction is built, but currentTarget is still updated below.
        if (!isFinishing) {
          // Swap the fragments of the layout for the new target
          appComponent().logger.info("Switching layout: ${prevTarget?.javaClass?.simpleName} => ${target.javaClass.simpleName}")
          val transaction = supportFragmentManager.beginTransaction()
          when (target) {
            is NavigationTarget.Projects -> {
              // isDetailTarget also counts Projects itself, so going from Projects to Projects
              // only clears the overlay; toolbar and list are built only on the first navigation
              // or when coming from a non-detail target.
              if (prevTarget != null && isDetailTarget(prevTarget)) {
                // Coming back from a detail target: only clear the overlay
                showOverlay(transaction, null, true)
              } else {
                // When prevTarget is null, both animations are 0 and the fragments appear without
                // transition.
                replaceFragment(
                  transaction,
                  R.id.toolbar_container, ProjectsToolbarFragment(),
                  if (prevTarget != null) R.anim.fragment_fade_in else 0,
                  if (prevTarget != null) R.anim.fragment_fade_out else 0,
                )

                replaceFragment(
                  transaction,
                  R.id.left_container, ProjectManagerFragment(),
                  if (prevTarget != null) R.anim.fragment_enter_from_right else 0,
                  if (prevTarget != null) R.anim.fragment_exit_to_left else 0,
                )
              }
            }

            is NavigationTarget.EditProject -> showOverlay(
              transaction,
              EditProjectFragment.create(target),
              prevTarget != null
            )

            is NavigationTarget.SelectFacebookTarget -> showOverlay(
              transaction,
              SelectFacebookTargetFragment.factory.create(target.editTarget),
              prevTarget != null
            )

            is NavigationTarget.ConnectAsExternal -> showOverlay(
              transaction,
              ConnectAsExternalFragment.build(null),
              prevTarget != null
            )

            is NavigationTarget.ConnectAsExternalPIN -> showOverlay(
              transaction,
              ConnectAsExternalFragment.build(target.pin),
              prevTarget != null
            )

            is NavigationTarget.Subscriptions -> {
              showOverlay(transaction, SubscriptionsFragment.build(), prevTarget != null)
            }

            else -> { /* No-op */
            }
          }
          // commit schedules the transaction; the fragments change after this method returns.
          transaction.commit()
        }
        currentTarget = target

        true
      }

      else -> showAccountTarget(target)
    }
  }

  override fun onBackPressed() {
    // Overlay targets return to Projects, Register returns to Login, and the root targets fall
    // through to the default back behaviour; any other target ignores back.
    when (currentTarget) {
      is NavigationTarget.EditProject,
      is NavigationTarget.ConnectAsExternal,
      is NavigationTarget.ConnectAsExternalPIN,
      is NavigationTarget.ChangePassword,
      is NavigationTarget.PasswordReset,
      is NavigationTarget.Subscriptions -> navigateTo(NavigationTarget.Projects)
      is NavigationTarget.Register -> navigateTo(NavigationTarget.Login)
      is NavigationTarget.Projects,
      is NavigationTarget.SelectFacebookTarget,
      is NavigationTarget.Login -> super.onBackPressed()
      else -> { /* No-op */ }
    }
  }

  fun showOverlay(
    transaction: FragmentTransaction,
    fragment: Fragment?,
    animate: Boolean
  ) {
    replaceFragment(
      transaction,
      R.id.overlay_container,
      fragment,
      if (animate) R.anim.fragment_enter_from_bottom else 0,
      if (animate) R.anim.fragment_exit_to_bottom else 0
    )
  }

  /**
   * Also used by the tablet subclass to choose which info page to show.
   */
  fun isDetailTarget(target: NavigationTarget) =
    when(target) {
      is NavigationTarget.Projects,
      is NavigationTarget.EditProject,
      is NavigationTarget.SelectFacebookTarget,
      is NavigationTarget.ConnectAsExternal,
      is NavigationTarget.ConnectAsExternalPIN,
      is NavigationTarget.Subscriptions,
      is NavigationTarget.ChangePassword,
      is NavigationTarget.Register,
      is NavigationTarget.PasswordReset -> true
      else -> false
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Clears the stored last active project id on every creation, including recreation.
    prefsProvider.preferences.edit().putString("lastActiveProjectId", null).apply()

    // Only a fresh start reads the intent; on recreation the fragment manager restores the
    // fragments, so navigating again would stack a second layout.
    savedInstanceState ?: intent?.let {
      handleNavigationIntent(it)
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)

    handleNavigationIntent(intent)
  }

  override fun onPause() {
    super.onPause()

    // Nulls replace the callbacks, so the lambdas registered in onResume, which capture this
    // activity, are only registered while it is resumed.
    LinkListeners.register(
      null,
      null,
      null
    )
  }

  override fun onResume() {
    super.onResume()

    // Each callback posts its work to the main looper, since LinkListeners may call them from
    // another thread.
    LinkListeners.register(
      { name, url ->
        if (name != null && url != null) {
          Handler(Looper.getMainLooper()).post(CloseDialogRunnable(this, name, url))
        }
      },
      { url, host, port ->
        if (supportFragmentManager.findFragmentById(R.id.overlay_container) == null) {
          if (host != null && port != null) {
            Handler(Looper.getMainLooper()).post(OpenUrlDialogRunnable(this, host, port, url))
          } else {
            ScreenRouter.openUrl(this, url)
          }
        }
      },
      { pin, host ->
        if (supportFragmentManager.findFragmentById(R.id.overlay_container) == null) {
          // With both pin and host a connect dialog opens; otherwise the subscriptions screen is
          // shown instead.
          if (pin != null && host != null) {
            Handler(Looper.getMainLooper()).post(ConnectDialogRunnable(this, pin, host))
          } else {
            // Without a title and message, the subscriptions open after a short delay
            Handler(Looper.getMainLooper()).postDelayed(
              SubscriptionsRunnable(this),
              200
            )
          }
        }
      }
    )
  }

  /**
   * A subscription request from SubscriptionRequiredDialog opens the subscriptions overlay through
   * the normal navigation path.
   */
  override fun onSubscribe() {
    navigateTo(NavigationTarget.Subscriptions)
  }

  companion object {}

  override fun getEditState() = editState
}
