/*
 * Stand-in for AdventNet persistence (com.adventnet.persistence.Persistence), which is
 * not served by any registry. It hands on to a JDBC database (H2 by default): get runs
 * the SELECT a query describes, update writes back the columns set on the rows marked
 * with updateRow. The JDBC URL is the system property adventnet.persistence.url, by
 * default an H2 file database in the working folder; the tables of schema.sql are
 * created when missing.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Persistence {
    public static final String URL_PROPERTY = "adventnet.persistence.url";
    public static final String DEFAULT_URL = "jdbc:h2:./gateway";

    private static boolean schemaCreated = false;

    private Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL));
        synchronized (Persistence.class) {
            if (!schemaCreated) {
                connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
                schemaCreated = true;
            }
        }
        return connection;
    }

    public DataObject get(SelectQuery query) throws Exception {
        String tableName = query.getTable().getTableName();
        StringBuffer sql = new StringBuffer("SELECT ");
        Iterator i = query.getSelectColumns().iterator();
        while (i.hasNext()) {
            sql.append(((Column) i.next()).getColumnName()).append(i.hasNext() ? ", " : "");
        }
        sql.append(" FROM ").append(tableName);
        Criteria criteria = query.getCriteria();
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.getColumn().getColumnName()).append(" = ?");
        }
        DataObject dataObject = new DataObject();
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            if (criteria != null) {
                statement.setObject(1, criteria.getValue());
            }
            ResultSet rs = statement.executeQuery();
            ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next()) {
                Row row = new Row(tableName);
                for (int c = 1; c <= metaData.getColumnCount(); c++) {
                    row.load(metaData.getColumnLabel(c), rs.getObject(c));
                }
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }

    public void update(DataObject dataObject) throws Exception {
        try (Connection connection = getConnection()) {
            Iterator rows = dataObject.getUpdatedRows().iterator();
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                List keys = new ArrayList();
                ResultSet pk = connection.getMetaData().getPrimaryKeys(null, null, row.getTableName().toUpperCase());
                while (pk.next()) {
                    keys.add(pk.getString("COLUMN_NAME"));
                }
                List columns = new ArrayList(row.getChangedColumns());
                StringBuffer sql = new StringBuffer("UPDATE ").append(row.getTableName()).append(" SET ");
                for (int c = 0; c < columns.size(); c++) {
                    sql.append(c == 0 ? "" : ", ").append(columns.get(c)).append(" = ?");
                }
                for (int k = 0; k < keys.size(); k++) {
                    sql.append(k == 0 ? " WHERE " : " AND ").append(keys.get(k)).append(" = ?");
                }
                columns.addAll(keys);
                try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                    for (int c = 0; c < columns.size(); c++) {
                        statement.setObject(c + 1, row.get((String) columns.get(c)));
                    }
                    statement.executeUpdate();
                }
            }
            dataObject.getUpdatedRows().clear();
        }
    }
}
