/*
 * Stand-in for AdventNet's query API (com.adventnet.ds.query.Criteria), which is not
 * served by any registry. Comparator 0 (EQUAL) is the one its callers use: a value
 * matches when it is the same once written as a string, so a Long key matches "1001".
 */
package com.adventnet.ds.query;

public class Criteria {
    private Column column;
    private Object value;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public boolean matches(Object columnValue) {
        return columnValue != null && String.valueOf(columnValue).equals(String.valueOf(value));
    }

    public String toString() {
        return column + " = " + value;
    }
}
