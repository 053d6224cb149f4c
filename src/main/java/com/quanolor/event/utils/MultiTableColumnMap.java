package com.quanolor.event.utils;

import android.database.Cursor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to map columns from multiple tables to the same results cursor.
 */
public class MultiTableColumnMap {
    final Map<String, Integer> map = new HashMap<String, Integer>();

    /**
     * Constructedd ColumnMap for mapping columns from aggregated queries
     * 
     * @param cursor cursor to be mapped
     */
    public MultiTableColumnMap(Cursor cursor) {
        // Indices count the "#table" marker columns too. For example, ["#users", "_id", "name:1",
        // "#posts", "_id:12"] gives users._id=1, users.name=2, posts._id=4.
        int i = 0;
        /*
         * A column named "#table" starts the columns of that table. Every
         * following column is mapped as "table.column" to its cursor index,
         * with a trailing ":N" or ":NN" suffix stripped from the name.
         */

        String[] columns = cursor.getColumnNames();
        String tableName = null;
        for (String c : columns) {
            int len = c.length();
            if ('#' == c.charAt(0)) {
                tableName = c.substring(1) + ".";
            } else {
                // A suffix of three or more digits, such as "a:123", is not stripped.
                if ((Character.isDigit(c.charAt(len - 1)) && ':' == c.charAt(len - 2)) ||
                        (Character.isDigit(c.charAt(len - 1)) && Character.isDigit(c.charAt(len - 2)) &&
                                ':' == c.charAt(len - 3))) {
                    map.put(tableName + c.substring(0, c.charAt(len - 2) == ':' ? len - 2 : len - 3), i);
                } else {
                    map.put(tableName + c, i);
                }
            }
            i++;
        }
    }

    /**
     * Throws instead of returning -1 when the pair is unknown. The names are joined with "." to
     * match the constructor's keys.
     */
    public int getColumnIndex(String tableName, String columnName) {
        Integer i = map.get(tableName + "." + columnName);
        if (i == null) {
            throw new IllegalArgumentException("No mapping for column '" + columnName
                    + "' in from table '" + tableName + "'");
        }
        return i;
    }

    @Override
    public String toString() {
        return Arrays.toString(map.keySet().toArray(new String[map.size()]));
    }
}
