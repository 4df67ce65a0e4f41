/*
 * Decodes one debugger stack frame from server packets: a fixed header of object id, subprogram
 * id, stack number and line number, then a length-prefixed class name and a length-prefixed method
 * name. Before each name the constructor checks whether the current packet is used up and, if so,
 * continues reading from the next packet fetched from the session. Getters return the decoded
 * values, and a name stays null when its length is zero.
 */
package com.velvano.protocol.debug;

import com.velvano.SessionImpl;
import com.velvano.protocol.Packet;

import java.sql.SQLException;

public class DebugFrameInfo {
    private long objectId;
    private int subProgramId; // 方法id
    private int lineNo;      // 当前执行点的函数行号
    private int stackNo;     // 存储方法的栈编号
    private int classNameLen;
    private int methodNameLen;
    private String className = null;
    private String methodName = null;

    public DebugFrameInfo(SessionImpl session, Packet pack) throws SQLException {
        objectId = pack.getLong();
        // The wire order is subprogram id, stack number, line number, which differs from the field
        // order; swapping these reads would shift every later value.
        subProgramId = pack.getShort();
        stackNo = pack.getShort();
        lineNo = pack.getInt();
        // A frame may be split across packets, so the reference is replaced and all later reads
        // come from the new packet.
        if (pack.hasReadToEnd()) {
            pack = session.moreData();
        }
        classNameLen = pack.getRowSize();
        if (classNameLen > 0) {
            className = pack.getString(classNameLen);
        }
        if (pack.hasReadToEnd()) {
            pack = session.moreData();
        }
        methodNameLen = pack.getRowSize();
        if (methodNameLen > 0) {
            methodName = pack.getString(methodNameLen);
        }
    }

    public long getObjectId() {
        return objectId;
    }

    public int getSubProgramId() {
        return subProgramId;
    }

    public int getLineNo() {
        return lineNo;
    }

    public int getStackNo() {
        return stackNo;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }
}
