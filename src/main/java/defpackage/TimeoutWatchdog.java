/*
 * Watches a connection's timeout on its own thread. It polls every 150 ms while the connection is
 * waiting, and returns quietly once waiting is cleared. When lastActivity is older than timeout,
 * it clears waiting and reports the timeout. In CLIENTUA mode, with NetworkSelector inactive, the
 * report is a "timeout" or "noinput" event depending on hasInput. Otherwise a "<jump>timeout" line
 * is queued.
 */
package defpackage;

public final class TimeoutWatchdog extends Thread
{
    private final ConnectionHandler connection;

    private TimeoutWatchdog(ConnectionHandler handler)
    {
        this.connection = handler;
    }

    public final void run() {
        // A timeout of 0 turns the watchdog off.
        if (this.connection.timeout == 0L) {
            return;
        }
        do
        {
            try {
                Thread.sleep(150L);
            } catch (Exception e) {
            }
            if (!this.connection.waiting)
                return;
        }
        while (System.currentTimeMillis() - this.connection.lastActivity <= this.connection.timeout);
        // Clearing waiting stops a second report for the same wait.
        this.connection.waiting = false;
        if ((!NetworkSelector.active) &&
                ("CLIENTUA".equals(ConnectionHandler.getMode(this.connection))))
        {
            if (this.connection.hasInput)
            {
                ConnectionHandler.raiseEvent(this.connection, "timeout");
                return;
            }
            ConnectionHandler.raiseEvent(this.connection, "noinput");
            return;
        }
        GameMain.pendingLines.addElement("<jump>timeout");
    }

    public TimeoutWatchdog(ConnectionHandler handler, UploadPlaceholder placeholder)
    {
        this(handler);
    }
}
