/*
 * Stand-in for AdventNet's query API (com.adventnet.ds.query.Column), which is not
 * served by any registry: a column of a table, or "*" for all of them.
 */
package com.adventnet.ds.query;

public class Column {
    private String tableAlias;
    private String columnName;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String toString() {
        return tableAlias == null ? columnName : tableAlias + "." + columnName;
    }
}
