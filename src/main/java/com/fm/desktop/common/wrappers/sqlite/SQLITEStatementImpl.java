/*
 * Adapts a JDBC PreparedStatement to SQLITEStatement by mapping each bind call to the matching
 * setter and rethrowing SQLException as RuntimeException. Indexes are JDBC parameter positions,
 * counted from 1. Bound values stay in place across execute calls until clearBindings, so a
 * statement can be re-run with only some values changed.
 */
package com.fm.desktop.common.wrappers.sqlite;

import com.fm.libcore4all.core.interfaces.SQLITE;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SQLITEStatementImpl implements SQLITE.SQLITEStatement {
    private final PreparedStatement statement;

    public SQLITEStatementImpl(PreparedStatement preparedStatement) {
        this.statement = preparedStatement;
    }

    @Override
    public void clearBindings() {
        try {
            statement.clearParameters();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void bindNull(int index) {
        try {
            // Types.NULL is passed as the SQL type of the null parameter.
            statement.setNull(index, java.sql.Types.NULL);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void bindLong(int index, long value) {
        try {
            statement.setLong(index, value);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void bindDouble(int index, double value) {
        try {
            statement.setDouble(index, value);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void bindString(int index, String value) {
        try {
            statement.setString(index, value);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        try {
            // The byte array is bound as a BLOB parameter through setBytes.
            statement.setBytes(index, value);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void execute() {
        try {
            // The boolean from execute is discarded, so any result set this statement returns is
            // not reachable through the wrapper.
            statement.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
