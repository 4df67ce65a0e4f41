package com.velvano.udt;

import com.velvano.Session;

import java.sql.SQLException;
import java.util.List;

/**
 * A user-defined type as the server describes it: an object type (36) with the type codes and
 * descriptors of its attributes, or a collection type (37, 38) with those of its one element type.
 * A member of a base type has no descriptor (null). Session.describeType answers descriptors and
 * keeps them for the session.
 */
public class YasTypeDescriptor {
    private final Session session;
    private final long toid;
    private final int version;
    private final int code;
    private final String owner;
    private final String name;
    /**
     * For an object type, the types and descriptors line up with the attributes by index.
     */
    private final List<Integer> types;
    private final List<YasTypeDescriptor> descriptors;

    public YasTypeDescriptor(Session session, long toid, int version, int code, String owner, String name,
                             List<Integer> types, List<YasTypeDescriptor> descriptors) {
        this.session = session;
        this.toid = toid;
        this.version = version;
        this.code = code;
        this.owner = owner;
        this.name = name;
        this.types = types;
        this.descriptors = descriptors;
    }

    public Session getSession() {
        return session;
    }

    public long getToid() {
        return toid;
    }

    /** 36 for an object type, 37 or 38 for a collection type. */
    public int getCode() {
        return code;
    }

    public String getFullTypeName() {
        // A null owner yields "null.NAME", because string concatenation writes null as "null".
        return owner + "." + name;
    }

    public List<Integer> getAttrTypes() {
        return types;
    }

    /** The descriptor of attribute i; of a collection, the element's for every i. */
    public YasTypeDescriptor getAttrDescriptor(int i) {
        // A collection has one element descriptor, so every i reads index 0.
        return descriptors.get(code == 36 ? i : 0);
    }

    public int getElementType() {
        return types.get(0);
    }

    public YasTypeDescriptor getElementDescriptor() {
        return descriptors.get(0);
    }

    /** This descriptor if data of toid and version are of it, else the server's for toid. */
    public YasTypeDescriptor checkToidVersion(long toid, int version) throws SQLException {
        // Both toid and version must match. On any mismatch the session is asked again for toid.
        return toid == this.toid && version == this.version ? this : session.describeType(toid);
    }
}
