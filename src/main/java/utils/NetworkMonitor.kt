package utils

/** The studio reports its address with the device id kept in the user preferences. */
typealias NetworkMonitor = UserPreferences
