package callbacks

/**
 * The result of an API call that has a value: onSuccess(value) or onError(error), called once.
 */
class SuccessCallback<T, E>(
    val onSuccess: (T) -> Unit,
    val onError: (E) -> Unit
)
