package com.velvano.protocol.accessor;

/**
 * Base of the accessors of LOB values (BLOB, CLOB): a value is a locator whose content is read
 * through the session.
 */
public abstract class LobAccessor extends Accessor {

    protected LobAccessor(int typeCode) {
        super(typeCode);
    }
}
