// Stand-in for the NTP servers that app.util.NtpTimeSync asks, which can't be reached here: answers
// SNTP requests on 127.0.0.1 port 123 from this machine's clock moved by an offset given at start.
package ntp;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NtpServer implements Closeable {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private final long offsetMs;

    public NtpServer(long offsetMs) throws IOException {
        this.offsetMs = offsetMs;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123));
        Thread thread = new Thread(this::serve, "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] request = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                long received = now();
                // Any datagram of at least 48 bytes gets a reply with no check of its mode field,
                // where a real NTP server checks the mode; shorter ones get no reply.
                if (packet.getLength() < 48) continue;
                byte[] reply = new byte[48];
                reply[0] = (byte) (request[0] & 0x38 | 4); // no leap warning, the client's version, server mode
                reply[1] = 1; // stratum: primary
                reply[2] = request[2]; // poll
                reply[3] = (byte) -20; // precision, about a microsecond
                System.arraycopy("LOCL".getBytes(), 0, reply, 12, 4);
                // The reference time is each request's own receive time, where a real server gives
                // the time its clock was last set.
                writeTime(reply, 16, received); // reference
                System.arraycopy(request, 40, reply, 24, 8); // originate: the client's transmit time
                writeTime(reply, 32, received); // receive
                writeTime(reply, 40, now()); // transmit
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private long now() {
        return System.currentTimeMillis() + offsetMs;
    }

    /** NTP's format: seconds since 1900, then the fraction of a second in 32 bits. */
    private static void writeTime(byte[] buffer, int at, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[at + i] = (byte) (seconds >>> (24 - 8 * i));
            buffer[at + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        long offset = args.length > 0 ? Long.parseLong(args[0]) : 0;
        new NtpServer(offset);
        System.out.println("NTP stand-in on 127.0.0.1:123, clock moved by " + offset + " ms; Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
