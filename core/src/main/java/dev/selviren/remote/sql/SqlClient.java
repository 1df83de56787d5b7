/*
 * Runs one parameterized JDBC statement per call on its own connection. A select's rows become
 * JSON objects and an update keeps its row count. The query and its result then go to the reporter
 * when one is set. Any SQLException becomes a PumpoException carrying the query and the driver's
 * message.
 */
package dev.selviren.remote.sql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dev.selviren.PumpoException;
import dev.selviren.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs queries over JDBC, with values as parameters, and tells the reporter, if any, of each one.
 * Core hands it to a test method that declares it, connected by the keys sql.url, sql.username
 * and sql.password.
 */
public class SqlClient {
    /**
     * Shared by all clients to build the row nodes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final String url;
    private final String username;
    private final String password;
    /**
     * May be null, and queries then run without being reported.
     */
    private final SqlReporter reporter;

    public SqlClient(String url, String username, String password, SqlReporter reporter) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.reporter = reporter;
    }

    public SelectResponse select(String query, Object... params) {
        try (Connection connection = DriverManager.getConnection(url, username, password);
             ResultSet resultSet = prepare(connection, query, params).executeQuery()) {
            ResultSetMetaData columns = resultSet.getMetaData();
            List<JsonNode> rows = new ArrayList<>();
            while (resultSet.next()) {
                ObjectNode row = MAPPER.createObjectNode();
                // JDBC columns are 1-based; the label honours an AS alias, and a repeated label
                // overwrites the earlier column in the row.
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    // ObjectNode.set stores a missing node as a JSON null, so a SQL NULL column
                    // appears as null.
                    row.set(columns.getColumnLabel(i), MAPPER.valueToTree(resultSet.getObject(i)));
                }
                rows.add(row);
            }
            SelectResponse response = new SelectResponse(rows);
            // Reported only after every row is read, so a query that throws is never reported.
            if (reporter != null) {
                reporter.reportSelect(query, response);
            }
            return response;
        } catch (SQLException e) {
            throw new PumpoException(Utils.mFormat("Select {} failed: {}", query, e.getMessage()));
        }
    }

    public UpdateResponse update(String query, Object... params) {
        try (Connection connection = DriverManager.getConnection(url, username, password)) {
            // rowsAffected is the driver's count, for example 1 for the test's update of id 2.
            UpdateResponse response = new UpdateResponse(prepare(connection, query, params).executeUpdate());
            if (reporter != null) {
                reporter.reportUpdate(query, response);
            }
            return response;
        } catch (SQLException e) {
            throw new PumpoException(Utils.mFormat("Update {} failed: {}", query, e.getMessage()));
        }
    }

    private static PreparedStatement prepare(Connection connection, String query, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(query);
        for (int i = 0; i < params.length; i++) {
            // Parameters bind in order to the 1-based ? placeholders, so ("Grace", 2) sets the
            // first to "Grace" and the second to 2.
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
