/*
 * The row count that executeUpdate returned for one statement.
 */
package dev.selviren.remote.sql;

public record UpdateResponse(int rowsAffected) {
}
