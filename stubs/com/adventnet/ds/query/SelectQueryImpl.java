/*
 * Stand-in for AdventNet's query API (com.adventnet.ds.query.SelectQueryImpl), which is
 * not served by any registry.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private Table table;
    private List selectColumns = new ArrayList();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Table getTable() {
        return table;
    }

    public List getSelectColumns() {
        return selectColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public String toString() {
        return "SELECT " + selectColumns + " FROM " + table.getTableName() + (criteria == null ? "" : " WHERE " + criteria);
    }
}
