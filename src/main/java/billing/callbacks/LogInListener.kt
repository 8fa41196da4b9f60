package billing.callbacks

/** Logging in to RevenueCat answers with the purchaser info, like a restore. */
typealias LogInListener = RestoreListener
