/*
 * Presenter that ties two toggle values to a video source, one for looping and one for play/pause.
 * The constructor first seeds each toggle from the source's current state. It then registers
 * handlers that hold either the source or the presenter. Every subscription goes through
 * addOnDestroy, so it lives only as long as the presenter.
 */
package app.screen.master.sourcesettings;

import app.reactive.ObservableValue;

import app.ui.base.BasePresenter;

import domain.source.Source;
import domain.source.VideoSource;

import framework.viewmodel.adapter.selector.CompoundButtonAdapter;
import framework.viewmodel.adapter.selector.ViewSwapToggleAdapter;

public final class VideoSettingsPresenter extends BasePresenter {
    public final ObservableValue<Boolean> loopToggle;
    public final ObservableValue<Boolean> playPauseToggle;

    public VideoSettingsPresenter(Source source, ObservableValue<Boolean> loopToggle, ObservableValue<Boolean> playPauseToggle) {
        this.loopToggle = loopToggle;
        this.playPauseToggle = playPauseToggle;
        // Any source that is not a VideoSource fails here with IllegalStateException, before
        // either toggle is written or observed.
        if (!(source instanceof VideoSource)) {
            throw new IllegalStateException("Check failed.".toString());
        }
        VideoSource videoSource = (VideoSource) source;
        Boolean looping = videoSource.isLooping();
        // The toggles are cast to concrete adapter types, so passing any other ObservableValue
        // implementation throws ClassCastException.
        CompoundButtonAdapter loopAdapter = (CompoundButtonAdapter) loopToggle;
        loopAdapter.setValue(looping);
        this.addOnDestroy(loopAdapter.observe(new VideoSettingsLoopVideoLambda(videoSource)));
        Boolean playing = videoSource.playState().getValue();
        ViewSwapToggleAdapter playPauseAdapter = (ViewSwapToggleAdapter) playPauseToggle;
        playPauseAdapter.setValue(playing);
        // Two-way link: the source's play state is observed into the presenter, and the next line
        // observes the toggle back out to the source.
        this.addOnDestroy(videoSource.playState().observe(new VideoSettingsPlayPauseLambda1(this)));
        this.addOnDestroy(playPauseAdapter.observe(new VideoSettingsPlayPauseLambda2(videoSource)));
    }
}
