/*
 * Mirrors equalizer changes into a shared float-array value, packing each pair of floats from the
 * audio-source observer into a new two-element array.
 */
package app.screen.master.main

import app.interactor.AppInteractor
import app.interactor.equalizerValue

import app.reactive.MutableValue

import domain.source.AudioSource

import app.ui.base.BasePresenter

class MainVideoPresenter(private val interactor: AppInteractor, private val equalizer: MutableValue<FloatArray>) : BasePresenter() {

    init {
        addSubscription(AudioSource.observe(interactor.framework.equalizerValue.changes()) { a, b -> equalizer.value = floatArrayOf(a, b) })
    }

    override fun onDetach() {}
}
