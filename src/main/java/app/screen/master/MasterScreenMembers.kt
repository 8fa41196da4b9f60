package app.screen.master

import androidx.fragment.app.Fragment
import app.screen.NavigationTarget
import app.screen.projects.projects.SelectFacebookTargetFragment
import utils.EventLiveData

/*
 * Members the studio's screens call under names their declarations lack.
 */

/** Fired once the quick-stream target is chosen: the studio's reload observer then starts the stream. */
val MasterViewModel.timelyEnd: EventLiveData<Unit> get() = reloadEvents

/**
 * Forwards the value to send.
 */
fun <T> EventLiveData<T>.emit(value: T) = send(value)

fun SelectFacebookTargetFragment.Factory.newInstance(target: NavigationTarget): Fragment = create(target)
