package dev.selviren.remote.sql;

/**
 * Told of each query the SqlClient runs, when one is in Core's global store under
 * "dev.selviren.sqlFilter".
 */
public interface SqlReporter {
    /**
     * Called after a successful query, with the query text as written before its values are bound.
     */
    void reportSelect(String query, SelectResponse selectResponse);

    void reportUpdate(String query, UpdateResponse updateResponse);
}
