/*
 * Stand-in for AdventNet persistence (com.adventnet.persistence.DataObject), which is
 * not served by any registry: the rows a query read, by table, and the rows marked
 * for update.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {
    private Map tables = new LinkedHashMap();
    private List updatedRows = new ArrayList();

    void addRow(Row row) {
        List rows = (List) tables.get(row.getTableName());
        if (rows == null) {
            rows = new ArrayList();
            tables.put(row.getTableName(), rows);
        }
        rows.add(row);
    }

    List getUpdatedRows() {
        return updatedRows;
    }

    public boolean isEmpty() {
        return tables.isEmpty();
    }

    public boolean containsTable(String tableName) {
        return tables.containsKey(tableName);
    }

    public Row getRow(String tableName) {
        List rows = (List) tables.get(tableName);
        return rows == null ? null : (Row) rows.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) {
        List rows = (List) tables.get(tableName);
        if (rows != null) {
            Iterator i = rows.iterator();
            while (i.hasNext()) {
                Row row = (Row) i.next();
                if (criteria.matches(row.get(criteria.getColumn().getColumnName()))) {
                    return row;
                }
            }
        }
        return null;
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public void updateRow(Row row) {
        if (!updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    public String toString() {
        return tables.toString();
    }
}
