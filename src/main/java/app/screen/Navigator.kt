package app.screen

/**
 * A screen that handles navigation targets itself; the router hands it the targets it does not
 * open as a screen of their own.
 */
interface Navigator {
    /** Returns false when this screen does not handle the target. */
    fun navigate(target: NavigationTarget): Boolean

    /**
     * Same as navigate, returning false when the target is not handled.
     */
    fun navigateTo(target: NavigationTarget): Boolean = navigate(target)
}
