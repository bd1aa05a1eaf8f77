/*
 * Runs CommandHandler.discardWith on its own thread, passing the owner and resource name captured
 * when the thread is constructed.
 */
package defpackage;

public final class LoaderThread extends Thread {
	public LoaderThread(CommandHandler owner, String resourceName) {
		this.owner = owner;
		this.resourceName = resourceName;
	}

	public final void run() {
		CommandHandler.discardWith(this.owner, this.resourceName);
	}

	private final String resourceName;
	private final CommandHandler owner;
}
