package app.relay;

import com.galneria.ptom.ptom.PtoMService;

import app.sms.PtoMUtils;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.Unit;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * UDP listener that answers discovery requests from the local network.
 */
public final class DiscoveryListener implements Function0 {
    public final PtoMService service;

    public DiscoveryListener(PtoMService service) {
        this.service = service;
    }

    @Override
    public final Object invoke() {
        try {
            // The socket is created unbound so that SO_REUSEADDR is set before bind; this lets a
            // restarted listener rebind UDP port 45876 on all interfaces.
            DatagramSocket udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(45876));
            // Kept on the service so it can be reached outside this loop. Closing it makes receive
            // throw, which ends the loop through the catch below.
            service.discoverySocket = udp;
            byte[] recvBuf = new byte[512];
            // running is checked only between packets, so a blocked receive keeps the listener
            // alive until a datagram arrives or the socket fails.
            while (service.running) {
                // A new packet each pass resets the length to the full 512-byte buffer; longer
                // datagrams are truncated.
                DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                udp.receive(packet);
                String msg = StringsKt.trim(new String(packet.getData(), 0, packet.getLength(), Charsets.UTF_8))
                        .toString();
                // Anything other than PTOM_DISCOVER is dropped without a reply.
                if (Intrinsics.areEqual(msg, "PTOM_DISCOVER")) {
                    // Refresh the advertised host with the current local IP when one is found.
                    String myIp = PtoMUtils.getLocalIpAddress();
                    if (myIp.length() > 0) PtoMUtils.hostAddress = myIp;
                    byte[] reply = ("PTOM_HERE "
                            + PtoMUtils.hostAddress
                            + " "
                            + PtoMUtils.serverPort)
                            .getBytes(Charsets.UTF_8);
                    udp.send(new DatagramPacket(
                            reply,
                            reply.length,
                            packet.getAddress(),
                            packet.getPort()
                    ));
                }
            }
            // A service stopped before the bind never closes this socket, so the port is freed here.
            udp.close();
        } catch (Exception ignored) {
            // Any socket error ends the listener silently.
        }
        return Unit.INSTANCE;
    }
}
