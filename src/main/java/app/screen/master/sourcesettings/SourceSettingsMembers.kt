package app.screen.master.sourcesettings

import app.components.system.BaseFragment
import app.interactor.FragmentInteractor
import domain.model.SourceInfo

/** The source whose settings the fragment shows (its argument). */
val <T : SourceInfo> SourceSettingsFragment<T>.sourceInfo: T get() = requireParams()

/** The interactor of the fragment's view. */
val BaseFragment<*>.viewInteractor: FragmentInteractor get() = interactor

/**
 * The toolbar's argument, as stored by setSource.
 */
fun SourceSettingsToolbarFragment.source(): SourceInfo = requireParams()

fun SourceSettingsToolbarFragment.setSource(source: SourceInfo) = setParam(source)

/**
 * Same construction as SourceSettingsFactory.create, so both paths give the same kind of fragment.
 */
fun SourceSettingsFragment.Companion.newInstance(source: SourceInfo): androidx.fragment.app.Fragment = createFragment(source)

/** Makes the settings fragment of a source. */
object SourceSettingsFactory {
    fun create(source: SourceInfo): androidx.fragment.app.Fragment = SourceSettingsFragment.createFragment(source)
}

/**
 * Every read returns the same single SourceSettingsFactory object.
 */
val SourceSettingsFragment.Companion.FACTORY: SourceSettingsFactory get() = SourceSettingsFactory
