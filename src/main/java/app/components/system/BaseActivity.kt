/*
 * Base for the app's activities: it optionally sets a layout and gives subclasses framework
 * services, a lazily built interactor and a list of presenters that are destroyed with the
 * activity. The postponed enter transition is started from whichever of onResume or
 * onWindowFocusChanged finds the activity both resumed and focused. transitionComplete turns true
 * when the enter animation finishes, and fragments report back through onFragmentClosed, which
 * subclasses override.
 */
package app.components.system

import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.framework.DI
import app.interactor.ActivityInteractor
import app.ui.base.BasePresenter
import framework.datamodel.event.DataModels

abstract class BaseActivity(private val layoutResId: Int? = null) : AppCompatActivity() {
    companion object {
        const val DEFAULT_FLAG = 0b000
    }

    val frameworkServices = DI.framework
    /**
     * Built on first access, so the activity is fully constructed when the interactor receives it.
     */
    val interactor by lazy {
        ActivityInteractor(this, frameworkServices)
    }

    //Flag: activity was fully entered after creation
    private val entered = DataModels.Value(false)

    /** True once the enter transition of the activity has completed. */
    val transitionComplete: DataModels.Value<Boolean> get() = entered

    /**
     * Each presenter in this list is destroyed, and the list emptied, in onDestroy.
     */
    val presenters = ArrayList<BasePresenter>()
    private val pendingCallbacks = ArrayList<() -> Unit>()
    private val destroyCallbacks = ArrayList<() -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutResId?.let { setContentView(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenters.forEach {
            it.destroy()
        }
        presenters.clear()
        // Destroy callbacks run after the presenters, each once, and the list is then cleared so
        // none can run twice.
        destroyCallbacks.forEach {
            it.invoke()
        }
        destroyCallbacks.clear()
    }

    var resumed = false
    final override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        entered.value = true
    }

    var windowFocused = false
    open fun onFragmentAttached(fragment: Fragment) {
    }

    /** Called when a fragment of this activity is done (saved, cancelled or finished its job). */
    open fun onFragmentClosed(fragment: Fragment) {
    }

    // The names the fragments use to report that they are done.
    fun closeFragment(fragment: Fragment) = onFragmentClosed(fragment)

    fun finishWithResult(fragment: Fragment) = onFragmentClosed(fragment)

    fun attach(fragment: Fragment) = onFragmentClosed(fragment)

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // If focus arrived before resume, onWindowFocusChanged skipped the transition, so it is
        // started here. Posting runs it after the current main-thread message.
        if (windowFocused) {
            //Delay this a bit
            android.os.Handler(Looper.getMainLooper()).post {
                startPostponedEnterTransition()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    final override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        windowFocused = hasFocus
        // Mirror of the check in onResume, for the case where focus arrives after resume.
        if (resumed && hasFocus) {
            android.os.Handler(Looper.getMainLooper()).post {
                startPostponedEnterTransition()
            }
        }
    }

}
