package farm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the farm's SQL agent: POST pn5-sql/execute runs the SQL found under the key that
 * queryType names ("query" or "update") with JDBC on the database of the farm.sql.url system
 * property (default an in-memory H2 database whose unquoted names are lower case). A query answers {body:{num_rows, columns, rows}},
 * DATE/TIME/TIMESTAMP cells as one-field objects holding an ISO instant or HH:mm:ss; an update
 * answers {affectedCount}. A database error is answered as a WebDriver error with its message.
 */
class SqlCommands {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    static void register() {
        Farm.command("POST", "pn5-sql/execute", SqlCommands::execute);
    }

    private static Object execute(Farm.Session session, Map<String, Object> params) {
        String queryType = Farm.text(params, "queryType");
        String sql = Farm.text(params, queryType);
        try (Connection connection = DriverManager.getConnection(System.getProperty("farm.sql.url", "jdbc:h2:mem:farm;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE"));
             Statement statement = connection.createStatement()) {
            if (!queryType.equals("query")) return Map.of("affectedCount", statement.executeUpdate(sql));
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                return Map.of("body", table(resultSet));
            }
        } catch (SQLException e) {
            throw new Farm.FarmError(e.getMessage());
        }
    }

    private static Map<String, Object> table(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) columns.add(meta.getColumnLabel(i));
        List<List<Object>> rows = new ArrayList<>();
        while (resultSet.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= columns.size(); i++) row.add(cell(resultSet, i, meta.getColumnType(i)));
            rows.add(row);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("num_rows", rows.size());
        body.put("columns", columns);
        body.put("rows", rows);
        return body;
    }

    private static Object cell(ResultSet resultSet, int column, int type) throws SQLException {
        Object value = resultSet.getObject(column);
        if (value == null) return null;
        switch (type) {
            case Types.DATE:
                return Map.of("date", Instant.ofEpochMilli(resultSet.getDate(column).getTime()).toString());
            case Types.TIME:
                return Map.of("time", resultSet.getTime(column).toLocalTime().format(TIME));
            case Types.TIMESTAMP:
                return Map.of("timestamp", resultSet.getTimestamp(column).toInstant().toString());
            default:
                return value;
        }
    }
}
