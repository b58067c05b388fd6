package com.fm.desktop.common.wrappers.sqlite;

import com.fm.libcore4all.core.interfaces.SQLITE;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class SQLITEDatabaseImpl implements SQLITE.SQLITEDatabase {
    private static final String PRAGMA_SET_VERSION = "PRAGMA user_version = %d";
    private static final String PRAGMA_GET_VERSION = "PRAGMA user_version";

    private final Connection mConnection;

    private final boolean mReadOnly;

    public SQLITEDatabaseImpl(String connectionString, boolean readOnly) {
        mReadOnly = readOnly;

        try {
            if (mReadOnly) {
                Properties config = new Properties();
                // Passes the read-only open mode as a driver property; the plain connection used
                // for writable access opens read-write.
                config.setProperty("open_mode", "1");
                mConnection = DriverManager.getConnection(connectionString, config);
            } else {
                mConnection = DriverManager.getConnection(connectionString);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return mReadOnly;
    }

    @Override
    public boolean isOpen() {
        try {
            return !mConnection.isClosed();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getVersion() {
        SQLITE.SQLITECursor cursor = rawQuery(PRAGMA_GET_VERSION);
        try {
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Override
    public void setVersion(int version) {
        execSQL(String.format(PRAGMA_SET_VERSION, version));
    }

    @Override
    public void beginTransaction() {
        try {
            // Later statements stay uncommitted until commitTransaction or rollbackTransaction;
            // repeated calls are not counted, so transactions do not nest.
            mConnection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void commitTransaction() {
        try {
            mConnection.commit();
            // Auto-commit is restored only if the commit succeeds; if it throws, the connection
            // stays in manual-commit mode.
            mConnection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void rollbackTransaction() {
        try {
            mConnection.rollback();
            mConnection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public SQLITE.SQLITEStatement compileStatement(String sql) {
        try {
            // The returned wrapper owns the prepared statement.
            return new SQLITEStatementImpl(mConnection.prepareStatement(sql));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void execSQL(String sql) {
        // Try-with-resources closes the statement after execution, including when it fails.
        try (Statement statement = mConnection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public SQLITE.SQLITECursor rawQuery(String sql) {
        try {
            // The Statement is left open here, because closing it would also close the ResultSet
            // that the cursor reads.
            return new SQLLITECursorImpl(mConnection.createStatement().executeQuery(sql));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        try {
            mConnection.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
