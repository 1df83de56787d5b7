package dev.selviren.remote.sql;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * The rows of a select, each a JSON object of column to value.
 */
public record SelectResponse(List<JsonNode> rowsAsListOfJsonNodes) {
}
