// Stand-in for jsqlite (SpatiaLite's JNI binding, not served): a connection through sqlite-jdbc
// with Debian's SpatiaLite module (libsqlite3-mod-spatialite) loaded, so that the app's spatial
// SQL runs for real.
package jsqlite;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {

    private Connection connection;

    /**
     * mode takes Constants' flags: read only, read and write, and create when the file is missing.
     */
    public void open(String filename, int mode) throws Exception {
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        if ((mode & Constants.SQLITE_OPEN_READWRITE) == 0) {
            config.setReadOnly(true);
        }
        if ((mode & Constants.SQLITE_OPEN_CREATE) == 0) {
            config.resetOpenMode(SQLiteOpenMode.CREATE);
        }
        try {
            connection = config.createConnection("jdbc:sqlite:" + filename);
            try (Statement statement = connection.createStatement()) {
                statement.execute("SELECT load_extension('mod_spatialite')");
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public Stmt prepare(String sql) throws Exception {
        // As the binding, a database whose open failed refuses with its own exception.
        if (connection == null) {
            throw new Exception("database not open");
        }
        try {
            return new Stmt(connection.prepareStatement(sql));
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Runs the query and hands the callback its column names, then each row until newrow returns
     * true.
     */
    public void exec(String sql, Callback callback) throws Exception {
        try (Statement statement = connection.createStatement()) {
            if (!statement.execute(sql)) {
                return;
            }
            try (ResultSet resultSet = statement.getResultSet()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                String[] columns = new String[metaData.getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = metaData.getColumnLabel(i + 1);
                }
                callback.columns(columns);
                while (resultSet.next()) {
                    String[] row = new String[columns.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = resultSet.getString(i + 1);
                    }
                    if (callback.newrow(row)) {
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    /** As the binding, closing a database that was never opened does nothing. */
    public void close() throws Exception {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }
}
