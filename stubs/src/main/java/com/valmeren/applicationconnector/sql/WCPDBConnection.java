// Replaces the vendor platform's com.valmeren.applicationconnector.sql.WCPDBConnection.
// Working replacement over JDBC: query runs a <constructor language="DBVIEW"> request with its
// :NAME parameters and appends <tuple><old><TABLE><COL> rows to the dataset; update turns the
// <tuple> old/new images into INSERT, DELETE or UPDATE. Failures answer a negative number and
// append <error><elem>text</elem></error> to the request.
package com.valmeren.applicationconnector.sql;

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WCPDBConnection
{
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.S";

    private final Connection connection;

    /** Column name to java.sql.Types value, per table, read once from the table's metadata. */
    private final Map<String, Map<String, Integer>> columnTypes = new HashMap<>();

    WCPDBConnection(Connection connection)
    {
        this.connection = connection;
    }

    Connection getConnection()
    {
        return connection;
    }

    /**
     * Runs the query of the constructor node and appends one tuple per row to its parent.
     * Answers the number of rows, or -1 after appending an error to the parent.
     */
    public int query(int constructorNode, Object unused)
    {
        int dataset = Node.getParent(constructorNode);
        if (constructorNode == 0 || dataset == 0)
        {
            return -1;
        }
        String sql = Node.getData(child(constructorNode, "query"));
        Map<String, List<String>> params = new HashMap<>();
        int paramsNode = child(constructorNode, "parameters");
        for (int p = Node.getFirstChildElement(paramsNode); p != 0; p = Node.getNextElement(p))
        {
            List<String> values = new ArrayList<>();
            int v = child(p, "value");
            if (v == 0)
            {
                values.add(Node.getData(p));
            }
            for (; v != 0; v = Node.getNextElement(v))
            {
                values.add(Node.getData(v));
            }
            params.put(localName(p), values);
        }
        List<String> bound = new ArrayList<>();
        String jdbcSql = bindNames(sql, params, bound);
        Document doc = Node.getDocument(dataset);
        try (PreparedStatement st = connection.prepareStatement(jdbcSql))
        {
            for (int i = 0; i < bound.size(); i++)
            {
                setText(st, i + 1, bound.get(i), Types.VARCHAR);
            }
            String table = firstTable(sql);
            int rows = 0;
            try (ResultSet rs = st.executeQuery())
            {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next())
                {
                    int row = doc.createElement(table, doc.createElement("old", doc.createElement("tuple", dataset)));
                    for (int c = 1; c <= md.getColumnCount(); c++)
                    {
                        String name = md.getColumnLabel(c).toUpperCase();
                        String value = columnText(rs, c, md.getColumnType(c));
                        if (value == null)
                        {
                            Node.setAttribute(doc.createElement(name, row), "null", "true");
                        }
                        else
                        {
                            doc.createTextElement(name, value, row);
                        }
                    }
                    rows++;
                }
            }
            return rows;
        }
        catch (SQLException e)
        {
            return error(dataset, e);
        }
    }

    /**
     * Applies every tuple of the update node; answers 0, or -1 after appending an error to it.
     * The tuples of one call take effect together or not at all.
     */
    public int update(int updateNode, Object unused)
    {
        Savepoint savepoint = null;
        try
        {
            if (!connection.getAutoCommit())
            {
                savepoint = connection.setSavepoint();
            }
            for (int tuple = Node.getFirstChildElement(updateNode); tuple != 0; tuple = Node.getNextElement(tuple))
            {
                int pending = 0;
                for (int image = Node.getFirstChildElement(tuple); image != 0; image = Node.getNextElement(image))
                {
                    if (pending != 0 && !localName(pending).equals(localName(image))
                        && localName(Node.getFirstChildElement(pending)).equals(localName(Node.getFirstChildElement(image))))
                    {
                        boolean oldFirst = "old".equals(localName(pending));
                        write(oldFirst ? image : pending, oldFirst ? pending : image);
                        pending = 0;
                    }
                    else
                    {
                        if (pending != 0)
                        {
                            writeSingle(pending);
                        }
                        pending = image;
                    }
                }
                if (pending != 0)
                {
                    writeSingle(pending);
                }
            }
            return 0;
        }
        catch (SQLException e)
        {
            try
            {
                if (savepoint != null)
                {
                    connection.rollback(savepoint);
                }
            }
            catch (SQLException ignored)
            {
                // the error already reported tells the cause
            }
            return error(updateNode, e);
        }
    }

    public void commitCurrentTransaction()
    {
        try
        {
            connection.commit();
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("commit failed", e);
        }
    }

    public void abortCurrentTransaction()
    {
        try
        {
            connection.rollback();
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("rollback failed", e);
        }
    }

    private void writeSingle(int image) throws SQLException
    {
        if ("new".equals(localName(image)))
        {
            write(image, 0);
        }
        else
        {
            write(0, image);
        }
    }

    /** INSERT (new only), DELETE (old only) or UPDATE (both) of the row in the image(s). */
    private void write(int newImage, int oldImage) throws SQLException
    {
        int newRow = Node.getFirstChildElement(newImage);
        int oldRow = Node.getFirstChildElement(oldImage);
        String table = localName(newRow != 0 ? newRow : oldRow);
        Map<String, Integer> types = columnTypes(table);
        List<String> values = new ArrayList<>();
        List<Integer> valueTypes = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        if (oldRow == 0)
        {
            StringBuilder marks = new StringBuilder();
            sql.append("INSERT INTO ").append(table).append(" (");
            for (int col = Node.getFirstChildElement(newRow); col != 0; col = Node.getNextElement(col))
            {
                sql.append(marks.length() == 0 ? "" : ",").append(localName(col));
                marks.append(marks.length() == 0 ? "?" : ",?");
                addValue(col, types, values, valueTypes);
            }
            sql.append(") VALUES (").append(marks).append(')');
        }
        else
        {
            if (newRow == 0)
            {
                sql.append("DELETE FROM ").append(table);
            }
            else
            {
                sql.append("UPDATE ").append(table).append(" SET ");
                for (int col = Node.getFirstChildElement(newRow); col != 0; col = Node.getNextElement(col))
                {
                    sql.append(col == Node.getFirstChildElement(newRow) ? "" : ",").append(localName(col)).append("=?");
                    addValue(col, types, values, valueTypes);
                }
            }
            String and = " WHERE ";
            for (int col = Node.getFirstChildElement(oldRow); col != 0; col = Node.getNextElement(col))
            {
                sql.append(and).append(localName(col));
                and = " AND ";
                if (columnValue(col, types) == null)
                {
                    sql.append(" IS NULL");
                }
                else
                {
                    sql.append("=?");
                    addValue(col, types, values, valueTypes);
                }
            }
        }
        try (PreparedStatement st = connection.prepareStatement(sql.toString()))
        {
            for (int i = 0; i < values.size(); i++)
            {
                setText(st, i + 1, values.get(i), valueTypes.get(i));
            }
            int count = st.executeUpdate();
            if (oldRow != 0 && count == 0)
            {
                throw new SQLException("no row of " + table + " matches " + Node.writeToString(oldRow, false), "02000");
            }
        }
    }

    private void addValue(int col, Map<String, Integer> types, List<String> values, List<Integer> valueTypes)
    {
        values.add(columnValue(col, types));
        Integer type = types.get(localName(col).toUpperCase());
        valueTypes.add(type == null ? Types.VARCHAR : type);
    }

    /** The column's text; null when marked null="true", or empty on a column that holds no text. */
    private static String columnValue(int col, Map<String, Integer> types)
    {
        if ("true".equals(Node.getAttribute(col, "null")))
        {
            return null;
        }
        String text = Node.getData(col);
        if (text == null || text.isEmpty())
        {
            Integer type = types.get(localName(col).toUpperCase());
            return type == null || isText(type) ? text : null;
        }
        return text;
    }

    private Map<String, Integer> columnTypes(String table) throws SQLException
    {
        Map<String, Integer> types = columnTypes.get(table);
        if (types == null)
        {
            types = new HashMap<>();
            try (ResultSet rs = connection.getMetaData().getColumns(connection.getCatalog(), null, table, null))
            {
                while (rs.next())
                {
                    types.put(rs.getString("COLUMN_NAME").toUpperCase(), rs.getInt("DATA_TYPE"));
                }
            }
            columnTypes.put(table, types);
        }
        return types;
    }

    private static boolean isText(int type)
    {
        return type == Types.VARCHAR || type == Types.CHAR || type == Types.LONGVARCHAR || type == Types.CLOB
            || type == Types.NVARCHAR || type == Types.NCHAR || type == Types.LONGNVARCHAR || type == Types.NCLOB;
    }

    private static void setText(PreparedStatement st, int index, String value, int type) throws SQLException
    {
        if (value == null || (value.isEmpty() && !isText(type)))
        {
            st.setNull(index, Types.VARCHAR);
        }
        else
        {
            st.setString(index, value);
        }
    }

    /** The column text as the readers expect it: dates as yyyy-MM-ddTHH:mm:ss.S, numbers plain. */
    private static String columnText(ResultSet rs, int c, int type) throws SQLException
    {
        switch (type)
        {
            case Types.TIMESTAMP:
            case Types.DATE:
            case Types.TIME:
                Timestamp t = rs.getTimestamp(c);
                return t == null ? null : new SimpleDateFormat(DATE_FORMAT).format(t);
            case Types.DECIMAL:
            case Types.NUMERIC:
                java.math.BigDecimal d = rs.getBigDecimal(c);
                return d == null ? null : d.toPlainString();
            default:
                return rs.getString(c);
        }
    }

    /**
     * Turns :NAME tokens outside quotes into ? marks, one per value of the named parameter, and
     * gathers the values to bind in order. Unknown names stay as they are.
     */
    static String bindNames(String sql, Map<String, List<String>> params, List<String> bound)
    {
        StringBuilder out = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < sql.length(); i++)
        {
            char ch = sql.charAt(i);
            if (quote != 0)
            {
                quote = ch == quote ? 0 : quote;
            }
            else if (ch == '\'' || ch == '"' || ch == '`')
            {
                quote = ch;
            }
            else if (ch == ':' && i + 1 < sql.length() && (Character.isLetter(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_'))
            {
                int end = i + 1;
                while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'))
                {
                    end++;
                }
                List<String> values = params.get(sql.substring(i + 1, end));
                if (values != null)
                {
                    for (int v = 0; v < values.size(); v++)
                    {
                        out.append(v == 0 ? "?" : ",?");
                        bound.add(values.get(v));
                    }
                    i = end - 1;
                    continue;
                }
            }
            out.append(ch);
        }
        return out.toString();
    }

    /** The first table named after the outermost FROM, upper case: the row element of the result. */
    static String firstTable(String sql)
    {
        String upper = sql.toUpperCase();
        int depth = 0;
        char quote = 0;
        for (int i = 0; i < upper.length(); i++)
        {
            char ch = upper.charAt(i);
            if (quote != 0)
            {
                quote = ch == quote ? 0 : quote;
            }
            else if (ch == '\'' || ch == '"')
            {
                quote = ch;
            }
            else if (ch == '(' || ch == ')')
            {
                depth += ch == '(' ? 1 : -1;
            }
            else if (depth == 0 && upper.startsWith("FROM", i) && (i == 0 || !isNamePart(upper.charAt(i - 1)))
                     && i + 4 < upper.length() && !isNamePart(upper.charAt(i + 4)))
            {
                int start = i + 4;
                while (start < upper.length() && Character.isWhitespace(upper.charAt(start)))
                {
                    start++;
                }
                int end = start;
                while (end < upper.length() && (isNamePart(upper.charAt(end)) || upper.charAt(end) == '.' || upper.charAt(end) == '`'))
                {
                    end++;
                }
                String name = upper.substring(start, end).replace("`", "");
                name = name.substring(name.lastIndexOf('.') + 1);
                if (!name.isEmpty())
                {
                    return name;
                }
            }
        }
        return "ROW";
    }

    private static boolean isNamePart(char ch)
    {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$';
    }

    /** The first child element of that local name, or 0. */
    private static int child(int node, String name)
    {
        int c = Node.getFirstChildElement(node);
        while (c != 0 && !name.equals(localName(c)))
        {
            c = Node.getNextElement(c);
        }
        return c;
    }

    private static String localName(int node)
    {
        String name = Node.getName(node);
        return name == null ? "" : name.substring(name.indexOf(':') + 1);
    }

    private static int error(int parent, SQLException e)
    {
        Document doc = Node.getDocument(parent);
        int error = doc.createElement("error", parent);
        doc.createTextElement("elem", "SQLSTATE " + e.getSQLState(), error);
        doc.createTextElement("elem", e.getMessage(), error);
        return -1;
    }
}
