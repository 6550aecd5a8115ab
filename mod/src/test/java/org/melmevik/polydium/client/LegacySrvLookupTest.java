/*
 * Starts a small UDP DNS server on the loopback address and points the resolver at it through a
 * system property. It then checks that SrvLookup turns a host into an SRV target and port, or
 * falls back to the host itself on port 25565. The server thread records every query name, so the
 * test can count how many lookups reached the network and show that both hits and misses come from
 * the cache.
 */
package org.melmevik.polydium.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.impl.StandInLoader;

import org.junit.jupiter.api.Test;

/** SRV lookup through the borrowed Netty resolver, against a one-answer DNS server on 127.0.0.1, and its cache. */
class LegacySrvLookupTest {
    @Test
    void resolvesServiceRecordAndCachesTheAnswer() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; the 200 ms timeout lets the server loop check
        // for interruption between packets.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(200);
            Thread thread = new Thread(() -> serve(server, asked), "test-dns");
            thread.setDaemon(true);
            thread.start();
            // The property is set before the first lookup so that the resolver asks this server.
            System.setProperty("sarcio.dnsServer", "127.0.0.1:" + server.getLocalPort());
            StandInLoader.INSTANCE.addMod("sarcio", "1.0.0");

            assertTrue(SrvLookup.available());
            assertEquals("mc.host.test.:25570", lookup("play.host.test"));
            // A second lookup of the same host is answered from the cache.
            assertEquals("mc.host.test.:25570", lookup("play.host.test"));
            // Two lookups of the same host sent only one query.
            assertEquals(List.of("_minecraft._tcp.play.host.test"), asked);

            // No record: the host itself on the default port, and that miss is cached too.
            assertEquals("none.host.test:25565", lookup("none.host.test"));
            assertEquals("none.host.test:25565", lookup("none.host.test"));
            // The miss added one query and its repeat none, giving two in all.
            assertEquals(2, asked.size());
            // Ends the server loop at its next timeout; closing the socket when the try block
            // exits makes a blocked receive fail and return as well.
            thread.interrupt();
        }
    }

    /**
     * Turns the callback-style resolve into a future and waits up to 10 s, so a lost reply fails
     * the test instead of hanging it.
     */
    private static String lookup(String host) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        SrvLookup.resolve(host, (target, port) -> answer.complete(target + ":" + port));
        return answer.get(10, TimeUnit.SECONDS);
    }

    /** Answers SRV queries: an answer for play.host.test, NXDOMAIN otherwise. */
    private static void serve(DatagramSocket socket, List<String> asked) {
        // 512 bytes is the classic size limit for a UDP DNS message; one buffer is reused for
        // every packet.
        byte[] buf = new byte[512];
        // Caps the loop at 100 packets or timeouts, so a thread that is never interrupted still
        // stops after about 20 s of silence.
        for (int i = 0; i < 100 && !Thread.currentThread().isInterrupted(); i++) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (Exception e) {
                return;
            }
            ByteBuffer in = ByteBuffer.wrap(buf, 0, packet.getLength());
            // The query ID is echoed so the client can match the reply to its query.
            short id = in.getShort(0);
            // The question name starts after the 12-byte header and is read as length-prefixed
            // labels up to a zero byte.
            in.position(12);
            StringBuilder name = new StringBuilder();
            for (int len; (len = in.get()) != 0; ) {
                if (!name.isEmpty()) name.append('.');
                name.append(new String(buf, in.position(), len));
                in.position(in.position() + len);
            }
            // questionEnd adds the 2-byte type and the 2-byte class after the zero byte already
            // read.
            int questionEnd = in.position() + 4;
            asked.add(name.toString());
            boolean known = name.toString().equals("_minecraft._tcp.play.host.test");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Header: the same ID, flags that differ only in the DNS response code, one question,
            // one answer for the known name or none, and no authority or additional records.
            ByteBuffer head = ByteBuffer.allocate(12).putShort(id).putShort((short) (known ? 0x8180 : 0x8183))
                    .putShort((short) 1).putShort((short) (known ? 1 : 0)).putShort((short) 0).putShort((short) 0);
            out.writeBytes(head.array());
            // The question section is copied back unchanged, as a DNS reply repeats it.
            out.write(buf, 12, questionEnd - 12);
            if (known) {
                // Encodes mc.host.test as length-prefixed labels; the resolver reports it with a
                // trailing dot, as the assertions expect.
                byte[] target = {2, 'm', 'c', 4, 'h', 'o', 's', 't', 4, 't', 'e', 's', 't', 0};
                // The answer name is a compression pointer to offset 12, the question name. It is
                // followed by type 33 (SRV), class 1, a TTL of 300 s and the data length, then the
                // SRV data: priority 0, weight 5, port 25570 and the target.
                ByteBuffer answer = ByteBuffer.allocate(12 + 6 + target.length).putShort((short) 0xC00C)
                        .putShort((short) 33).putShort((short) 1).putInt(300).putShort((short) (6 + target.length))
                        .putShort((short) 0).putShort((short) 5).putShort((short) 25570).put(target);
                out.writeBytes(answer.array());
            }
            byte[] reply = out.toByteArray();
            try {
                // The reply goes back to the address the query came from.
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                return;
            }
        }
    }
}
