package defpackage;

/**
 * Connection watchdog. While the connection manager is active it wakes every
 * 100 ms; once the timeout has elapsed it moves on to the next connection step,
 * or reports a failure after the last one.
 */
public final class StartupTimer extends Thread
{
	private StartupTimer()
	{}

	public final void run()
	{
		while (ConnectionManager.active)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (Exception exception)
			{
			}
			
			if (System.currentTimeMillis() - ConnectionManager.startTime > ConnectionManager.timeoutMillis)
			{
				ConnectionManager.connecting = true;
				// Steps 0 to 2 are tried in turn; each timeout advances to the next step and ends
				// this thread, so each step gets its own timer.
				if (ConnectionManager.attemptIndex < 2)
				{
					++ConnectionManager.attemptIndex;
					ConnectionManager.dispatchStep(ConnectionManager.stepOrder[ConnectionManager.attemptIndex]);
					return;
				}
				
				// After the last step times out, a failure is reported and the active flag
				// cleared.
				ConnectionManager.showConnectResult(100);
				ConnectionManager.active = false;
				return;
			}
		}
	}
	
	public StartupTimer(TimerAccess access) {
		this();
	}
}
