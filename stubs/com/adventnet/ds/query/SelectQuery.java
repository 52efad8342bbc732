/*
 * Stand-in for AdventNet's query API (com.adventnet.ds.query.SelectQuery), which is not
 * served by any registry: the columns and criteria of a SELECT on one table.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    public void addSelectColumn(Column column);

    public void setCriteria(Criteria criteria);

    public Table getTable();

    public List getSelectColumns();

    public Criteria getCriteria();
}
