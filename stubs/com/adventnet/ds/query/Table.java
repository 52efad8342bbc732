/*
 * Stand-in for AdventNet's query API (com.adventnet.ds.query.Table), which is not
 * served by any registry: the table a SelectQuery reads.
 */
package com.adventnet.ds.query;

public class Table {
    private String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
