/*
 * Stand-in for AdventNet persistence (com.adventnet.persistence.Row), which is not
 * served by any registry: one row of a table, its values by column name, and the
 * columns set since it was read.
 */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Row {
    private String tableName;
    private Map values = new LinkedHashMap();
    private Set changedColumns = new LinkedHashSet();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
        changedColumns.add(columnName);
    }

    void load(String columnName, Object value) {
        values.put(columnName, value);
    }

    Set getChangedColumns() {
        return changedColumns;
    }

    public String toString() {
        return tableName + values;
    }
}
