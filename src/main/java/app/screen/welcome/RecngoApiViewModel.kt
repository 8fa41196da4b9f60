package app.screen.welcome

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import callbacks.SuccessCallback
import network.ApiConfig

class RecngoApiViewModel(val recngoApi: ApiConfig) : ViewModel() {
    /**
     * Kept private so only this view model can set the result; others read it through the result
     * property.
     */
    private val resultState = MutableLiveData<Result<String>>()

    val result: MutableLiveData<Result<String>> = resultState

    private var loading = false

    /**
     * Loads the news page through the API into result; does nothing while a load runs or once a
     * result is there (the news dialog asks again on every recomposition).
     */
    fun loadNews() {
        if (loading || resultState.value != null) return
        loading = true
        recngoApi.loadNews(SuccessCallback({ news ->
            loading = false
            resultState.postValue(Result.success(news))
        }, { error ->
            loading = false
            resultState.postValue(Result.failure(IllegalStateException(error.toString())))
        }))
    }

}
