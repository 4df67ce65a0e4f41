/*
 * Builds debug frame and variable records in a Packet field by field, then decodes them into
 * DebugFrameInfo and DebugVariantInfo to check the field order and widths these classes read.
 */
package com.velvano.protocol.debug;

import com.velvano.protocol.Packet;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DebugRecordTest {

    /**
     * Copies only the bytes written so far, up to getPostion, into a new packet so it can be read
     * from the start.
     */
    private static Packet read(Packet written) {
        byte[] payload = new byte[written.getPostion()];
        System.arraycopy(written.getBuffer(), 0, payload, 0, payload.length);
        return new Packet(payload, StandardCharsets.UTF_8);
    }

    @Test
    void framesAndVariablesDecodeInWireOrder() throws Exception {
        Packet frame = new Packet(64, StandardCharsets.UTF_8);
        frame.writeLong(0x1122334455L);
        frame.writeShort(7);
        frame.writeShort(2);
        frame.writeInt(42);
        // A one-byte length of 5 comes before the class name. The zero length that follows makes
        // the method name come back as null.
        frame.writeByte((byte) 5);
        frame.writeBytes("PKG_A".getBytes(StandardCharsets.UTF_8));
        frame.writeByte((byte) 0);
        DebugFrameInfo info = new DebugFrameInfo(null, read(frame));
        assertEquals(0x1122334455L, info.getObjectId());
        assertEquals(7, info.getSubProgramId());
        assertEquals(2, info.getStackNo());
        assertEquals(42, info.getLineNo());
        assertEquals("PKG_A", info.getClassName());
        assertNull(info.getMethodName());

        Packet variable = new Packet(64, StandardCharsets.UTF_8);
        variable.writeInt(3);
        // The type byte 200 reads back as 200, so it is taken as unsigned. The next byte, 1, reads
        // as global.
        variable.writeByte((byte) 200);
        variable.writeByte((byte) 1);
        variable.writeShort(0);
        byte[] name = "counter_ä".getBytes(StandardCharsets.UTF_8);
        // The length prefix counts UTF-8 bytes: 'ä' takes two, so "counter_ä" is 10 bytes long
        // although it has 9 characters.
        variable.writeByte((byte) name.length);
        variable.writeBytes(name);
        DebugVariantInfo var = new DebugVariantInfo(null, read(variable));
        assertEquals(3, var.getBlockNo());
        assertEquals(200, var.getType());
        assertTrue(var.isGlobal());
        assertEquals("counter_ä", var.getName());
    }
}
