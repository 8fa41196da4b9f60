package dialog

/** The dialog a close button cancels. */
typealias CancelableDialog = android.app.Dialog
