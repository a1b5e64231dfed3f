/*
 * Builds a SQL string piece by piece while collecting the values for its ? placeholders in order,
 * then prepares and binds it against a jsqlite Database. Callers chain appendSql for literal text
 * and appendInt or appendString for a fragment paired with one value. executeUpdate prepares the
 * statement through prepareStatement, runs it once and reads the affected row count with SELECT
 * changes(). Failures are logged and become a null statement or a count of 0 instead of
 * exceptions.
 */
package database;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jsqlite.Database;
import jsqlite.Stmt;

public class StatementBuilder {

    private static final String TAG = "StatementBuilder";
    private StringBuilder sql = new StringBuilder();
    /**
     * Values in the order their placeholders appear, so entry i binds to SQLite parameter i+1.
     */
    private List bindArgs = new ArrayList();
    private Database database;

    public StatementBuilder(Database database) {
        this.database = database;
    }

    public StatementBuilder appendSql(String sql) {
        this.sql.append(sql);
        if (sql != null) {
            // Placeholders must be added together with their value
            app.util.Checks.check("Adding statement with ? but no parameter", !sql.contains("?"));
        }
        return this;
    }

    /**
     * Binding is positional: this value takes the next parameter index, so the ? in the fragment
     * and the order of calls must line up with the SQL text.
     */
    public StatementBuilder appendInt(String sql, int value) {
        this.sql.append(sql);
        bindArgs.add(new BindArg(value));
        return this;
    }

    public StatementBuilder appendString(String sql, String value) {
        this.sql.append(sql);
        bindArgs.add(new BindArg(value));
        return this;
    }

    /**
     * Returns the number of rows changed, or 0 when preparing fails, when execution throws, or
     * when changes() yields no row.
     */
    public int executeUpdate() {
        Stmt stmt = prepareStatement();
        if (stmt != null) {
            try {
                stmt.step();
                // changes() reports rows touched by the most recent write on this connection, so
                // it is queried right after step and before any other statement runs.
                Stmt changed = database.prepare("SELECT changes()");
                int changes = 0;
                try {
                    if (changed.step()) {
                        changes = changed.column_int(0);
                        Log.d(TAG, "Changed " + changes + " rows.");
                    }
                } finally {
                    // Closed in its own finally so that a failure while reading the count cannot
                    // skip it; the outer finally still closes stmt.
                    changed.close();
                }
                return changes;
            } catch (jsqlite.Exception e) {
                Log.e(TAG, "Execution failed");
                e.printStackTrace();
            } finally {
                try {
                    stmt.close();
                } catch (jsqlite.Exception e) {
                    Log.e(TAG, "Close failed");
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public Stmt prepareStatement() {
        try {
            Stmt prepared = database.prepare(this.sql.toString());
            // SQLite parameter indexes start at 1, so the third BindArg binds to parameter 3.
            int index = 1;
            for (Iterator iterator = bindArgs.iterator(); iterator.hasNext(); ) {
                BindArg arg = (BindArg) iterator.next();
                // The type tag selects which field of the BindArg holds the value and which typed
                // bind overload receives it.
                switch (arg.type) {
                    case BYTE:
                        prepared.bind(index, arg.blobValue);
                        break;
                    case STRING:
                        prepared.bind(index, arg.stringValue);
                        break;
                    case INT:
                        prepared.bind(index, arg.intValue);
                        break;
                    case LONG:
                        prepared.bind(index, arg.longValue);
                        break;
                    case DOUBLE:
                        prepared.bind(index, arg.doubleValue);
                        break;
                }
                index++;
            }
            // The caller owns the returned Stmt and must close it, as executeUpdate does.
            return prepared;
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Prepare failed.");
            e.printStackTrace();
        }
        // Null signals a prepare or bind failure, and callers must check for it.
        return null;
    }

    private enum BindType {
        BYTE,
        STRING,
        INT,
        LONG,
        DOUBLE
    }

    /**
     * Holds one bound value: type says which of the value fields is meaningful.
     */
    protected class BindArg {
        BindType type;
        byte[] blobValue;
        String stringValue;
        int intValue;
        long longValue;
        double doubleValue;

        public BindArg(String value) {
            stringValue = value;
            type = StatementBuilder.BindType.STRING;
        }

        public BindArg(int value) {
            intValue = value;
            type = StatementBuilder.BindType.INT;
        }
    }

}
