/*
 * Contract for a native crash session component: open a session, check for crash data, and get
 * session files.
 */
package crashlytics;

import h7.f_2;

public interface NativeSessionComponent {
    SessionFileProvider getSessionFileProvider(String sessionId);

    boolean hasCrashDataForCurrentSession();

    boolean hasCrashDataForSession(String sessionId);

    void openSession(String sessionId, String sessionEndTime, long timestamp, f_2 fileKeys);
}
