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
		while (NetworkSelector.active)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (Exception exception)
			{
			}
			
			if (System.currentTimeMillis() - NetworkSelector.startTime > NetworkSelector.timeoutMillis)
			{
				NetworkSelector.connecting = true;
				// Steps 0 to 2 are tried in turn; each timeout advances to the next step and ends
				// this thread, so each step gets its own timer.
				if (NetworkSelector.attemptIndex < 2)
				{
					++NetworkSelector.attemptIndex;
					NetworkSelector.dispatchStep(NetworkSelector.stepOrder[NetworkSelector.attemptIndex]);
					return;
				}
				
				// After the last step times out, a failure is reported and the active flag
				// cleared.
				NetworkSelector.showConnectResult(100);
				NetworkSelector.active = false;
				return;
			}
		}
	}
	
	public StartupTimer(Object access) {
		this();
	}
}
