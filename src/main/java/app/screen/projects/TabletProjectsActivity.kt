/*
 * Tablet variant of the projects activity that also keeps an info page in the right container,
 * switching it between a projects state and a login state as navigation intents arrive.
 */
package app.screen.projects

import androidx.fragment.app.Fragment
import app.screen.NavigationTarget
import app.screen.projects.info.InfoPageFragment
import com.recngo.release.R

class TabletProjectsActivity : ProjectsActivity() {

  override fun newTargetIntent(target: NavigationTarget.ProjectInit) {
    // Detail targets, including Projects, put the page into state 2 with the projects page; every
    // other target uses state 1 with the login page.
    if (isDetailTarget(target)) {
      updateInfoPage(InfoPageFragment.Companion::projects) { updateState(2) }
    } else {
      updateInfoPage(InfoPageFragment.Companion::login) { updateState(1) }
    }
  }

  fun updateInfoPage(creator: () -> Fragment, update: InfoPageFragment.() -> Unit) {
    // An existing InfoPageFragment is updated in place; only when the container holds none, or
    // another fragment, is a new page created with creator.
    val fragment = supportFragmentManager.findFragmentById(R.id.right_container)
    // Update the info page in place, or create it when the container holds none
    (fragment as? InfoPageFragment)?.let {
      it.update()
    } ?: run {
      val transaction = supportFragmentManager.beginTransaction()
      transaction.replace(R.id.right_container, creator())
      transaction.commit()
    }
  }
}
