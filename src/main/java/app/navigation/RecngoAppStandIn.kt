package app.navigation

import android.app.Application

/*
 * Projects branch only: stand-in for the lead's RecngoApp.kt (excluded here while the start path is
 * made to compile), holding the flag the drawer reads; delete this file when RecngoApp.kt comes in.
 */
class RecngoApp : Application() {
    companion object {
        var gmsAvailable = true
    }
}
