/*
 * Drives the tablet master panel by swapping fragments across three containers: a toolbar and
 * content pair inside the panel, plus an overlay container. Two shared MutableValues hold the
 * panel state. layerListVisible picks between the layer list and the audio mix, and
 * sourceSettingsVisible holds the source whose settings are showing, or null. navigateTo reads
 * these values to choose between push, set or fade calls and only then updates them, so each
 * branch depends on reading the old state before writing the new one. Overlay targets go into the
 * overlay container, and a back press here only closes an open overlay.
 */
package app.screen.master

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.screen.NavigationTarget
import app.screen.layers.LayerEditorFragment
import app.screen.master.audiomix.AudioMixFragment
import app.screen.master.layers.LayerListFragment
import app.screen.master.panel.MasterPanelToolbarFragment
import app.screen.master.panel.create
import app.screen.master.sources.AddSourceFragment
import app.screen.master.sourcesettings.SourceSettingsFragment
import app.screen.master.sourcesettings.SourceSettingsToolbarFragment
import app.screen.master.sourcesettings.FACTORY
import app.screen.master.sourcesettings.setSource
import app.screen.projects.projects.EditProjectFragment
import app.screen.projects.projects.SelectFacebookTargetFragment
import app.screen.projects.subscription.SubscriptionsFragment
import com.recngo.release.R
import domain.model.SourceInfo
import app.reactive.MutableValue

class TabletMasterFragmentManager(
    activity: FragmentActivity,
    private val layerListVisible: MutableValue<Boolean>,
    private val sourceSettingsVisible: MutableValue<SourceInfo?>
) : MasterFragmentManager(activity) {

    /**
     * Toolbar and content make up the panel's pair, while the overlay container holds the screens
     * opened by the overlay targets and is the one back press clears.
     */
    private val toolbarContainerId = R.id.panel_toolbar_container
    private val contentContainerId = R.id.panel_content_container
    private val overlayContainerId = R.id.overlay_container

    /**
     * The panel starts with the Layers toolbar and the layer list, whatever value layerListVisible
     * holds at construction.
     */
    init {
        beginTransaction {
            add(
                toolbarContainerId,
                MasterPanelToolbarFragment.create(NavigationTarget.Master.Layers)
            )
            add(contentContainerId, LayerListFragment())
        }
    }

    // Closes an open overlay, if any, and reports whether the back press was consumed.
    override fun _handleBackPress(): Boolean {
        // Only the overlay container is checked; panel content is never popped here, and returning
        // false leaves the press for the caller to handle.
        val overlay: Fragment? = activity.supportFragmentManager.findFragmentById(overlayContainerId)
        if (overlay != null) {
            beginTransaction {
                // A null fragment with animate = true is the call used to clear the overlay container;
                // the same call appears wherever an overlay must be dismissed.
                slideFromBottom(
                    fragment = null,
                    containerViewId = overlayContainerId,
                    animate = true
                )
            }
            return true
        }

        return false
    }

    override fun navigateTo(target: NavigationTarget.Master) {
        when (target) {
            is NavigationTarget.Master.Main -> {
                // Main first clears any overlay, then restores the panel in a separate
                // transaction.
                beginTransaction {
                    slideFromBottom(
                        fragment = null,
                        containerViewId = overlayContainerId,
                        animate = true
                    )
                }
                beginTransaction {
                    // The panel fragments are rebuilt only while source settings are showing.
                    // layerListVisible chooses which pair comes back: for example, false gives the
                    // AudioMix toolbar with AudioMixFragment.
                    if (sourceSettingsVisible.value != null) {
                        setFragment(
                            fragment = MasterPanelToolbarFragment.create(
                                when (layerListVisible.value) {
                                    true -> NavigationTarget.Master.Layers
                                    false -> NavigationTarget.Master.AudioMix
                                }
                            ),
                            containerViewId = toolbarContainerId,
                            popEnterAnim = R.anim.fragment_fade_in_from_left.takeIf { true } ?: 0,
                            popExitAnim = R.anim.fragment_exit_to_right.takeIf { true } ?: 0
                        )
                        setFragment(
                            fragment = when (layerListVisible.value) {
                                true -> LayerListFragment()
                                false -> AudioMixFragment()
                            },
                            containerViewId = contentContainerId,
                            popEnterAnim = R.anim.fragment_fade_in_from_left.takeIf { true } ?: 0,
                            popExitAnim = R.anim.fragment_exit_to_right.takeIf { true } ?: 0
                        )
                    }

                    // This is cleared inside the transaction block even when nothing was swapped,
                    // so later navigation treats the panel as out of source settings.
                    sourceSettingsVisible.value = null
                }
            }

            is NavigationTarget.Master.SourceList -> {
                // Nothing to do
            }

            is NavigationTarget.Master.Layers -> {
                beginTransaction {
                    // Coming from source settings, both toolbar and content are pushed, because
                    // the toolbar there belongs to source settings. Coming from the audio mix,
                    // only the content is pushed. If the layer list is already showing, nothing is
                    // pushed.
                    when {
                        sourceSettingsVisible.value != null -> {
                            pushFromLeft(
                                fragment = MasterPanelToolbarFragment.create(NavigationTarget.Master.Layers),
                                containerViewId = toolbarContainerId,
                                animate = true
                            )
                            pushFromLeft(
                                fragment = LayerListFragment(),
                                containerViewId = contentContainerId,
                                animate = true
                            )
                        }

                        else -> {
                            if (!layerListVisible.value) {
                                pushFromLeft(
                                    fragment = LayerListFragment(),
                                    containerViewId = contentContainerId,
                                    animate = true
                                )
                            }
                        }
                    }

                    // State is written after the fragments are chosen, because the checks above
                    // depend on the old values.
                    layerListVisible.value = true
                    sourceSettingsVisible.value = null
                }
            }

            is NavigationTarget.Master.AudioMix -> {
                beginTransaction {
                    // This mirrors the Layers branch. The only difference is that the audio mix
                    // content enters through pushFromRight rather than pushFromLeft, and only when
                    // the layer list was showing.
                    when {
                        sourceSettingsVisible.value != null -> {
                            pushFromLeft(
                                fragment = MasterPanelToolbarFragment.create(NavigationTarget.Master.AudioMix),
                                containerViewId = toolbarContainerId,
                                animate = true
                            )
                            pushFromLeft(
                                fragment = AudioMixFragment(),
                                containerViewId = contentContainerId,
                                animate = true
                            )
                        }

                        else -> {
                            if (layerListVisible.value) {
                                pushFromRight(
                                    fragment = AudioMixFragment(),
                                    containerViewId = contentContainerId,
                                    animate = true
                                )
                            }
                        }
                    }

                    layerListVisible.value = false
                    sourceSettingsVisible.value = null
                }
            }

            is NavigationTarget.Master.SourceSettings -> {
                // A non-null source opens or switches source settings. A null source closes them
                // by repeating the Main restore, without touching the overlay.
                target.source?.let { source ->
                    beginTransaction {
                        when {
                            // Entering from the panel uses setFragment with pop animations for
                            // both containers. Switching from one source to a different one fades
                            // both fragments instead. Selecting the same source again matches no
                            // case and changes nothing.
                            sourceSettingsVisible.value == null -> {
                                setFragment(
                                    fragment = SourceSettingsToolbarFragment().also {
                                        it.setSource(source)
                                    },
                                    containerViewId = toolbarContainerId,
                                    popEnterAnim = R.anim.fragment_enter_from_right.takeIf { true } ?: 0,
                                    popExitAnim = R.anim.fragment_fade_out_to_left.takeIf { true } ?: 0
                                )
                                setFragment(
                                    fragment = SourceSettingsFragment.FACTORY.create(source),
                                    containerViewId = contentContainerId,
                                    popEnterAnim = R.anim.fragment_enter_from_right.takeIf { true } ?: 0,
                                    popExitAnim = R.anim.fragment_fade_out_to_left.takeIf { true } ?: 0
                                )
                            }

                            sourceSettingsVisible.value != source -> {
                                fadeFragment(
                                    fragment = SourceSettingsToolbarFragment().also {
                                        it.setSource(source)
                                    },
                                    containerViewId = toolbarContainerId,
                                    animate = true
                                )
                                fadeFragment(
                                    fragment = SourceSettingsFragment.FACTORY.create(source),
                                    containerViewId = contentContainerId,
                                    animate = true
                                )
                            }
                        }

                        // The source is recorded last, so the when above compares against the
                        // source that was shown before.
                        sourceSettingsVisible.value = source
                    }
                } ?: run {
                    beginTransaction {
                        if (sourceSettingsVisible.value != null) {
                            setFragment(
                                fragment = MasterPanelToolbarFragment.create(
                                    when (layerListVisible.value) {
                                        true -> NavigationTarget.Master.Layers
                                        false -> NavigationTarget.Master.AudioMix
                                    }
                                ),
                                containerViewId = toolbarContainerId,
                                popEnterAnim = R.anim.fragment_fade_in_from_left.takeIf { true } ?: 0,
                                popExitAnim = R.anim.fragment_exit_to_right.takeIf { true } ?: 0
                            )
                            setFragment(
                                fragment = when (layerListVisible.value) {
                                    true -> LayerListFragment()
                                    false -> AudioMixFragment()
                                },
                                containerViewId = contentContainerId,
                                popEnterAnim = R.anim.fragment_fade_in_from_left.takeIf { true } ?: 0,
                                popExitAnim = R.anim.fragment_exit_to_right.takeIf { true } ?: 0
                            )
                        }

                        sourceSettingsVisible.value = null
                    }
                }
            }

            is NavigationTarget.Master.AddSource -> {
                // Overlay targets leave layerListVisible and sourceSettingsVisible untouched. Most
                // of them use slideInOverlay, while LayerTextEditor uses fadeInOverlay with the
                // same LayerEditorFragment that LayerEditor slides in.
                slideInOverlay(AddSourceFragment())
            }

            is NavigationTarget.Master.LayerEditor -> {
                slideInOverlay(LayerEditorFragment.newInstance(target.layerId))
            }

            is NavigationTarget.Master.LayerTextEditor -> {
                fadeInOverlay(LayerEditorFragment.newInstance(target.layerId))
            }

            is NavigationTarget.Subscriptions -> {
                slideInOverlay(SubscriptionsFragment())
            }
            is NavigationTarget.EditProject -> {
                slideInOverlay(EditProjectFragment.newInstance(target))
            }
            is NavigationTarget.SelectFacebookTarget -> {
                slideInOverlay(SelectFacebookTargetFragment.newInstance(target.editTarget))
            }
        }
    }
}
