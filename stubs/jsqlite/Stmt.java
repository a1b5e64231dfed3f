// Stand-in for jsqlite (SpatiaLite's JNI binding, not served): a prepared statement through
// sqlite-jdbc. Parameters count from 1 and columns from 0, as in SQLite's C API.
package jsqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class Stmt {

    // SQLite's storage classes, which column_type answers.
    private static final int SQLITE_INTEGER = 1;
    private static final int SQLITE_FLOAT = 2;
    private static final int SQLITE_TEXT = 3;
    private static final int SQLITE_BLOB = 4;
    private static final int SQLITE_NULL = 5;

    private final PreparedStatement statement;
    private ResultSet resultSet;
    private boolean executed;

    Stmt(PreparedStatement statement) {
        this.statement = statement;
    }

    /**
     * Runs the statement on the first call; returns true while a result row is there to read.
     */
    public boolean step() throws Exception {
        try {
            if (!executed) {
                executed = true;
                if (statement.execute()) {
                    resultSet = statement.getResultSet();
                }
            }
            return resultSet != null && resultSet.next();
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public void close() throws Exception {
        try {
            statement.close();
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Binds NULL.
     */
    public void bind(int position) throws Exception {
        try {
            statement.setNull(position, Types.NULL);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public void bind(int position, int value) throws Exception {
        try {
            statement.setInt(position, value);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public void bind(int position, long value) throws Exception {
        try {
            statement.setLong(position, value);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public void bind(int position, double value) throws Exception {
        try {
            statement.setDouble(position, value);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public void bind(int position, String value) throws Exception {
        try {
            if (value == null) {
                statement.setNull(position, Types.VARCHAR);
            } else {
                statement.setString(position, value);
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public void bind(int position, byte[] value) throws Exception {
        try {
            if (value == null) {
                statement.setNull(position, Types.BLOB);
            } else {
                statement.setBytes(position, value);
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public int column_count() throws Exception {
        try {
            return resultSet != null ? resultSet.getMetaData().getColumnCount() : statement.getMetaData().getColumnCount();
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Names are read from the result set, so this works only after step has run a query that
     * returns rows. SQLite's own column-name call answers right after prepare.
     */
    public String column_name(int column) throws Exception {
        try {
            return resultSet.getMetaData().getColumnLabel(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public int column_type(int column) throws Exception {
        Object value = column(column);
        if (value instanceof Long) {
            return SQLITE_INTEGER;
        } else if (value instanceof Double) {
            return SQLITE_FLOAT;
        } else if (value instanceof String) {
            return SQLITE_TEXT;
        } else if (value instanceof byte[]) {
            return SQLITE_BLOB;
        }
        return SQLITE_NULL;
    }

    /**
     * The value as SQLite stores it: Long, Double, String, byte[] or null.
     */
    public Object column(int column) throws Exception {
        try {
            Object value = resultSet.getObject(column + 1);
            if (value instanceof Integer) {
                return ((Integer) value).longValue();
            }
            return value;
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public String column_string(int column) throws Exception {
        try {
            return resultSet.getString(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public int column_int(int column) throws Exception {
        try {
            return resultSet.getInt(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public long column_long(int column) throws Exception {
        try {
            return resultSet.getLong(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public double column_double(int column) throws Exception {
        try {
            return resultSet.getDouble(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public byte[] column_bytes(int column) throws Exception {
        try {
            return resultSet.getBytes(column + 1);
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }
}
