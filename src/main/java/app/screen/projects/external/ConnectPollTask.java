/*
 * Timer task that, when it fires, clears the presenter's reconnectTask and then calls
 * checkConnection. Because of that order, the presenter sees no pending task while it checks and
 * can schedule a new one.
 */
package app.screen.projects.external;

import java.util.TimerTask;

public final class ConnectPollTask extends TimerTask {
    public final ConnectAsExternalPresenter presenter;

    public ConnectPollTask(ConnectAsExternalPresenter presenter) {
        super();
        this.presenter = presenter;
    }

    @Override // java.util.TimerTask
    public final void run() {
        this.presenter.reconnectTask = null;
        this.presenter.checkConnection();
    }
}
