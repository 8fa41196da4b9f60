/*
 * Reacts to a LiveData value in one of two ways chosen by kind. For kind 0 it treats owner as a
 * VideoSettingsFragment and the value as a ProjectInfo. It finds the fragment's source in that
 * project, builds it at the project's video size, and wires a loop toggle and a play/pause swap
 * into a new VideoSettingsPresenter, which replaces the one from the previous emission in the
 * fragment's presenters list. For any other kind it forwards the value to the wrapped observer,
 * but only when the EventLiveData's pending flag was set, and it clears that flag as it does so.
 */
package app.screen.master.sourcesettings

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.Observer
import com.recngo.release.R
import domain.model.ProjectInfo
import framework.viewmodel.adapter.selector.CompoundButtonAdapter
import framework.viewmodel.adapter.selector.ViewSwapToggleAdapter
import utils.EventLiveData

class SourceSettingsObserver(
  private val owner: Any,
  private val extra: Any,
  private val kind: Int
) : Observer<Any?> {
  /**
   * Presenter built for the last emitted project; it is kept so the next emission can remove and
   * destroy it before adding its replacement.
   */
  private var presenter: VideoSettingsPresenter? = null

  override fun onChanged(t: Any?) {
    when (kind) {
      0 -> {
        owner as VideoSettingsFragment
        extra as View
        (t as ProjectInfo).let { info ->
          val source = info.sources.find { it.id == owner.sourceInfo.id }
          // Null when the project has no source with the fragment's id; nothing is then rebuilt
          // and the previous presenter stays in place.
          val sourceItf = source?.let {
            owner.sourceFactory.createSource(source, info.videoWidth, info.videoHeight)
          }

          sourceItf?.let {
            val toggle = CompoundButtonAdapter(
              extra.findViewById<View>(R.id.loop_video)!!.apply {
                findViewById<TextView>(R.id.caption)!!.setText(R.string.source_settings_loop_video)
              }.findViewById<CompoundButton>(R.id.toggle)!!
            )

            val playpause = extra.findViewById<View>(R.id.playpause)!!.run {
              ViewSwapToggleAdapter(findViewById<View>(R.id.pause)!!, findViewById<View>(R.id.play)!!)
            }

            // The presenter is kept in the fragment's adapters list in place of the one built for
            // the last emitted project.
            presenter?.let { owner.presenters.remove(it); it.destroy() }
            presenter = VideoSettingsPresenter(
              sourceItf,
              toggle,
              playpause
            ).also(owner.presenters::add)
          }
        }
      }

      else -> {
        owner as EventLiveData<*>
        extra as Observer<Any?>
        // compareAndSet turns the flag from true to false in one step, so one set of pending
        // allows one delivery; a repeated value, or a second observer racing for the same flag, is
        // dropped.
        if (!owner.pending.compareAndSet(true, false)) return
        extra.onChanged(t)
      }
    }
  }
}
