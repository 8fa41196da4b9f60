package callbacks

/**
 * The result of an API call that has no value: onSuccess() or onError(error), called once.
 */
class ApiCallback<E>(
    val onSuccess: () -> Unit,
    val onError: (E) -> Unit
)
