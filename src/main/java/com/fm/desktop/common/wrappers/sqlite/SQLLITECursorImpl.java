/*
 * Adapts a JDBC ResultSet to the SQLite cursor interface by shifting column indexes by one and
 * wrapping every SQLException. The cursor owns both the result set and its statement, so closing
 * the cursor releases both.
 */
package com.fm.desktop.common.wrappers.sqlite;

import com.fm.libcore4all.core.interfaces.SQLITE;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Thin adapter over a JDBC ResultSet. Column indexes are 0-based, and the cursor stands on its
 * first row from the start. Every SQLException is rethrown unchecked.
 */
public class SQLLITECursorImpl implements SQLITE.SQLITECursor {
    private final ResultSet resultSet;

    public SQLLITECursorImpl(ResultSet resultSet) {
        this.resultSet = resultSet;
        try {
            // For an empty result this returns false, which is ignored, so a later getInt throws.
            resultSet.next();
        } catch (SQLException e) {
            // Releases the result set and statement before rethrowing, so a failed construction
            // leaves neither open.
            close();
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getInt(int columnIndex) {
        try {
            // Example: index 0 reads JDBC column 1.
            return resultSet.getInt(columnIndex + 1);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Also closes the statement that made the result set; rawQuery makes one per query.
     */
    @Override
    public void close() {
        try {
            Statement statement = resultSet.getStatement();
            resultSet.close();
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
