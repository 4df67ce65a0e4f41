/*
 * Holds the three parts of an XA transaction branch id and compares them by content, so it matches
 * Xid objects of other classes with the same values. The arrays are stored and returned as given,
 * not copied, so changing them afterwards changes equality and the hash.
 */
package com.velvano.xa;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * A transaction branch id. It equals any Xid with the same format id, global transaction id and
 * branch qualifier.
 */
public class YasXid implements Xid {
    private final int formatId;
    private final byte[] gtrid;
    private final byte[] bqual;

    public YasXid(int formatId, byte[] gtrid, byte[] bqual) {
        this.formatId = formatId;
        this.gtrid = gtrid;
        this.bqual = bqual;
    }

    @Override
    public int getFormatId() {
        return formatId;
    }

    @Override
    public byte[] getGlobalTransactionId() {
        return gtrid;
    }

    @Override
    public byte[] getBranchQualifier() {
        return bqual;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Xid)) {
            return false;
        }
        Xid other = (Xid) o;
        // Arrays.equals compares element by element, and two null arrays count as equal.
        return formatId == other.getFormatId() && Arrays.equals(gtrid, other.getGlobalTransactionId())
                && Arrays.equals(bqual, other.getBranchQualifier());
    }

    @Override
    public int hashCode() {
        // Mixes the same three parts that equals compares, so equal ids give equal hashes; a null
        // array hashes to 0.
        return (formatId * 31 + Arrays.hashCode(gtrid)) * 31 + Arrays.hashCode(bqual);
    }
}
