package framework.logger

/** The name the app start uses for the sink that sends log lines to the backend (RemoteHandler). */
typealias RemoteLogSink = RemoteHandler
