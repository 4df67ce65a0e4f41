/*
 * Supplies XA connections by wrapping an ordinary connection from the inherited getConnection; the
 * no-argument form uses the stored user and password.
 */
package com.velvano.xa;

import com.velvano.jdbc.YasDataSource;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class YasXADataSource extends YasDataSource implements XADataSource {
    @Override
    public XAConnection getXAConnection() throws SQLException {
        return getXAConnection(this.user, this.password);
    }

    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException {
        return new YasXAConnection(this.getConnection(user, password));
    }
}
