package app.screen.welcome

import androidx.lifecycle.ViewModel
import androidx.lifecycle.y_2
import network.ApiConfig

class RecngoApiViewModel(val recngoApi: ApiConfig) : ViewModel() {
    /**
     * Kept private so only this view model can set the result; others read it through the result
     * property.
     */
    private val resultState = y_2<Result<String>>()

    val result: y_2<Result<String>> = resultState

}
