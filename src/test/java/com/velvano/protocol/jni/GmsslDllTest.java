/*
 * Sets up a native TLCP context with CA, certificate and key files, runs a handshake on the file
 * descriptor of a loopback SocketChannel, then sends and receives through the context while a
 * plain socket on the server side reads and writes the raw bytes.
 */
package com.velvano.protocol.jni;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GmsslDllTest {

    @Test
    void movesBytesOverTheHandshakenSocket(@TempDir Path dir) throws Exception {
        String pem = Files.write(dir.resolve("a.pem"), new byte[] {1}).toString();
        long ctx = GmsslDll.initTlcpCtx();
        // A path that does not exist gives a negative result, and the existing file gives 0.
        assertTrue(GmsslDll.setCaCertFile(ctx, dir.resolve("missing.pem").toString()) < 0);
        assertEquals(0, GmsslDll.setCaCertFile(ctx, pem));
        assertEquals(0, GmsslDll.setCerAndKey(ctx, pem, pem, "secret"));

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             SocketChannel channel = SocketChannel.open(server.getLocalSocketAddress());
             Socket peer = server.accept()) {
            // SocketChannel has no public way to get the descriptor, so the JDK's internal
            // getFDVal is called by reflection.
            Method fdVal = channel.getClass().getDeclaredMethod("getFDVal");
            fdVal.setAccessible(true);
            int fd = (Integer) fdVal.invoke(channel);
            assertEquals(0, GmsslDll.tlcpInit(ctx));
            assertEquals(0, GmsslDll.tlcpHandShake(ctx, fd));

            // Offset 1 and length 4 send "ping" out of "[ping]". The peer receives exactly those
            // four bytes.
            assertEquals(4, GmsslDll.tlcpSend(ctx, "[ping]".getBytes(StandardCharsets.US_ASCII), 1, 4));
            byte[] got = new byte[4];
            new DataInputStream(peer.getInputStream()).readFully(got);
            assertEquals("ping", new String(got, StandardCharsets.US_ASCII));

            peer.getOutputStream().write(new byte[] {7, 8, 9});
            byte[] buf = new byte[5];
            // Three received bytes land at offsets 1 to 3, and both ends of buf stay 0.
            assertEquals(3, GmsslDll.tlcpRecv(ctx, buf, 1, 3));
            assertArrayEquals(new byte[] {0, 7, 8, 9, 0}, buf);
        }
        assertEquals(0, GmsslDll.shutdown(ctx));
    }
}
