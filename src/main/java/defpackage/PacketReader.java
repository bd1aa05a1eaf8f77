/*
 * Runs a background thread that reads framed packets from a PacketStream's input. Each frame is a
 * six-byte header followed by a body whose length comes from header bytes 4 and 5. The body is
 * kept in the stream's buffer until it is complete. It is then descrambled with chainXorBytes
 * keyed on header byte 4 and passed to handlePacket, and the first four header bytes are queued in
 * pendingAcks. The loop runs while this stream is the current worker with open input, or while
 * NetworkSelector is active and not connecting. On exit both streams are closed, and any exception
 * goes to handleError.
 */
package defpackage;

public final class PacketReader extends Thread
{
    /**
     * The stream whose input, buffer and received count are read and updated through
     * PacketStream's static accessors.
     */
    private final PacketStream owner;

    private PacketReader(PacketStream stream)
    {
        this.owner = stream;
    }

    public final synchronized void run()
    {
        try
        {
            byte[] header = null;
            PacketStream.setReceived(this.owner, 0);
            while (((GameMain.worker == this.owner) && (PacketStream.getInput(this.owner) != null)) ||
                    ((NetworkSelector.active) && (!NetworkSelector.connecting)))
            {
                // A new header is read only when no body buffer is pending.
                if (PacketStream.getBuffer(this.owner) == null)
                {
                    header = new byte[6];
                    // The header is read until all six bytes are in; the end of the stream (-1)
                    // before that ends the loop, and the streams are then closed.
                    int got = 0;
                    do
                    {
                        int count = PacketStream.getInput(this.owner).read(header, got, header.length - got);
                        if (count == -1)
                            break;
                        got += count;
                    }
                    while (got < header.length);
                    if (got != header.length)
                    {
                        break;
                    }
                    // an all-zero header carries no packet body
                    if ((header[0] == 0) && (header[1] == 0) && (header[2] == 0) && (header[3] == 0) && (header[4] == 0) && (header[5] == 0))
                    {
                        PacketStream.setReceived(this.owner, 0);
                        continue;
                    }
                    // body length: little-endian bytes 4 and 5, xor 0xA5A5
                    int bodyLength = (header[4] & 0xFF) + ((header[5] & 0xFF) << 8);
                    // Header bytes 4 and 5 of 0xA7 and 0xA5 give 0xA5A7, and xor with 0xA5A5 gives
                    // a body length of 2.
                    bodyLength ^= 42405;
                    PacketStream.setBuffer(this.owner, new byte[bodyLength]);
                    PacketStream.setReceived(this.owner, 0);
                }
                if (PacketStream.getReceived(this.owner) < PacketStream.getBuffer(this.owner).length)
                    do
                    {
                        int count = PacketStream.getInput(this.owner).read(PacketStream.getBuffer(this.owner), PacketStream.getReceived(this.owner), PacketStream.getBuffer(this.owner).length - PacketStream.getReceived(this.owner));
                        if (count == -1)
                            break;
                        PacketStream.addReceived(this.owner, count);
                    }
                    while (PacketStream.getReceived(this.owner) < PacketStream.getBuffer(this.owner).length);
                // Only a full body is handled; clearing the buffer below drops a partial one.
                if (PacketStream.getReceived(this.owner) >= PacketStream.getBuffer(this.owner).length)
                {
                    GameMain.chainXorBytes(PacketStream.getBuffer(this.owner), header[4]);
                    PacketStream.handlePacket(this.owner, PacketStream.getBuffer(this.owner));
                    // The first four header bytes are queued in GameMain.pendingAcks as the
                    // acknowledgement sent with the next packet.
                    byte[] prefix = new byte[4];
                    System.arraycopy(header, 0, prefix, 0, prefix.length);
                    GameMain.pendingAcks.addElement(prefix);
                    PacketStream.setRetryCount(0);
                    PacketStream.setLastPacketTick(GameMain.frameCount);
                }
                // The buffer is cleared so the next pass starts with a fresh header.
                PacketStream.setBuffer(this.owner, null);
                yield();
                // wait needs this thread to hold the monitor, which the synchronized run supplies;
                // it pauses about 10 ms between packets.
                wait(10L);
            }
            if (PacketStream.getInput(this.owner) != null)
            {
                PacketStream.getInput(this.owner).close();
                PacketStream.setInput(this.owner, null);
            }
            if (PacketStream.getOutput(this.owner) != null)
            {
                PacketStream.getOutput(this.owner).close();
                PacketStream.setOutput(this.owner, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            PacketStream.handleError(this.owner, e);
        }
    }

    public PacketReader(PacketStream stream, EmptyHolder holder)
    {
        this(stream);
    }
}
