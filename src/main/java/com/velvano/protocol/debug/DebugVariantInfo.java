/*
 * Decodes one debugger variable entry from server packets: block number, an unsigned type byte, a
 * global flag byte and two skipped bytes, then a length-prefixed name. If the packet is used up
 * before the name, the next packet is fetched from the session; a zero length leaves the name
 * null.
 */
package com.velvano.protocol.debug;

import com.velvano.SessionImpl;
import com.velvano.protocol.Packet;

import java.sql.SQLException;

public class DebugVariantInfo {
    private int blockNo;
    private int type;
    private boolean isGlobal;
    private int nameLen;
    private String name = null;

    public DebugVariantInfo(SessionImpl session, Packet pack) throws SQLException {
        blockNo = pack.getInt();
        type = pack.getByte() & 0xFF;
        isGlobal = pack.getByte() != 0;
        // The two bytes after the flag are skipped unread, so the name length is read from the
        // correct position.
        pack.skip(2);
        if (pack.hasReadToEnd()) {
            pack = session.moreData();
        }
        nameLen = pack.getRowSize();
        if (nameLen > 0) {
            name = pack.getString(nameLen);
        }
    }

    public int getType() {
        return type;
    }

    public int getBlockNo() {
        return blockNo;
    }

    public String getName() {
        return name;
    }

    public boolean isGlobal() {
        return isGlobal;
    }
}
