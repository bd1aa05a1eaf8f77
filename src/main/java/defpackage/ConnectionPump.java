package defpackage;

public final class ConnectionPump extends Thread {
	private final PacketStream owner;

	private ConnectionPump(PacketStream stream) {
		this.owner = stream;
	}

	public final synchronized void run() {
		try {
			// ping intervals, backing off while the connection stays idle
			int[] pingIntervals = new int[] { 20, 20, 20, 20, 20, 60, 300 };

			int intervalIdx;
			// The loop runs while this stream is current with an open output, or while the
			// connection manager is still trying steps.
			for (intervalIdx = 0; GameMain.worker == this.owner && PacketStream.getOutput(this.owner) != null
					|| NetworkSelector.active && !NetworkSelector.connecting; yield(), this.wait(10L)) {
				byte[] packet;
				if (GameMain.messages.size() > 0
						|| GameMain.frameCount - PacketStream.getLastSendTick() > 20) {
					packet = PacketStream.takeOutgoing(this.owner);
					if (packet == null)
						packet = new byte[0];
					PacketStream.upTraffic += packet.length;
					GameMain.putSetting("uptraffic", PacketStream.upTraffic + "");
					PacketStream.getOutput(this.owner).write(packet);
					PacketStream.getOutput(this.owner).flush();
					// Packets of 6 bytes or less do not count as real traffic, so they neither
					// refresh the activity tick nor reset the ping backoff.
					if (packet.length > 6) {
						PacketStream.setLastActivityTick(GameMain.frameCount);
						intervalIdx = 0;
					}
				}

				// The ping threshold grows from 20 through 60 to 300 clock ticks while nothing
				// larger than 6 bytes is sent; such a send resets it to 20.
				if (GameMain.frameCount - PacketStream.getLastSendTick() >= pingIntervals[intervalIdx]) {
					if ((packet = PacketStream.takePing(this.owner)) != null) {
						PacketStream.getOutput(this.owner).write(packet);
						PacketStream.getOutput(this.owner).flush();
					}

					PacketStream.setLastSendTick(GameMain.frameCount);
					if (intervalIdx < pingIntervals.length - 1) {
						++intervalIdx;
					}
				}

				// After 200 ticks without traffic the activity tick is refreshed, so this check
				// only reaches the retry or error handling again after further idle ticks.
				if (GameMain.frameCount - PacketStream.getLastActivityTick() > 200) {
					PacketStream.setLastActivityTick(GameMain.frameCount);
					if (GameMain.loadingProgress > 0) {
						if (PacketStream.getRetryCount() < 5) {
							GameMain.connectCountdown = 210;
							GameMain.handleTimeout();
							PacketStream.countRetry();
						} else {
							PacketStream.handleError(this.owner, null);
						}
					}
				}
			}

			// Streams are closed and cleared only after the loop ends normally; exceptions go to
			// the error handler instead.
			if (PacketStream.getOutput(this.owner) != null) {
				PacketStream.getOutput(this.owner).close();
				PacketStream.setOutput(this.owner, null);
			}

			if (PacketStream.getInput(this.owner) != null) {
				PacketStream.getInput(this.owner).close();
				PacketStream.setInput(this.owner, null);
			}

		} catch (Exception e) {
			PacketStream.handleError(this.owner, e);
		}
	}

	public ConnectionPump(PacketStream stream, EmptyHolder holder) {
		this(stream);
	}
}
