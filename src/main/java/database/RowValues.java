/*
 * Maps column names to their positions so that a row held as a String array can be read by name
 * and parsed as a double, int, Long or String. The constructor builds the name-to-index map once,
 * and each getter looks the name up and then indexes into the values array it is given.
 */
package database;

import java.util.HashMap;
import java.util.Map;

public class RowValues {
    Map indexes = new HashMap();

    public RowValues(String[] columns) {
        int index = 0;
        for (String column : columns) {
            // A repeated column name keeps the index of its last occurrence, because put replaces
            // the earlier entry.
            indexes.put(column, index);
            index++;
        }
    }

    public double getDouble(String column, String[] values) {
        Integer index = (Integer) indexes.get(column);
        // An unknown column or a null cell yields 0, but a non-numeric cell still throws
        // NumberFormatException from valueOf.
        if (index == null || values[index] == null) {
            return 0;
        }
        return Double.valueOf(values[index]).doubleValue();
    }

    public int getInt(String column, String[] values) {
        Integer index = (Integer) indexes.get(column);
        if (index == null || values[index] == null) {
            return 0;
        }
        return Integer.valueOf(values[index]).intValue();
    }

    public Long getLong(String column, String[] values, Long orNull) {
        Integer index = (Integer) indexes.get(column);
        if (index == null || values[index] == null) {
            return orNull;
        }
        // Unlike getDouble and getInt, a cell that cannot be parsed also falls back to orNull; for
        // example, "abc" returns orNull.
        try {
        return Long.valueOf(values[index]);
        } catch (NumberFormatException e) {
            return orNull;
        }
    }

    public String getString(String column, String[] values) {
        Integer index = (Integer) indexes.get(column);
        if (index == null) {
            return null;
        }
        return values[index];
    }

}
