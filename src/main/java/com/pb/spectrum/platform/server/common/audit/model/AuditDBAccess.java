/*
 * Builds every audit SQL statement from validated column names plus positional parameters, then
 * runs it on a fresh connection through execute. The where method turns a filter and a search into
 * a WHERE clause and fills the parameter list in placeholder order; count, select, the distinct
 * queries and purge all share it. Distinct values are read as grouped counts, and the list and
 * count forms are derived from that map.
 */
package com.pb.spectrum.platform.server.common.audit.model;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.audit.query.SearchParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Reads and writes the audit_log table over JDBC. Field names are the table's columns; any other
 * name is refused before it reaches SQL.
 */
public class AuditDBAccess {
	/**
	 * Whitelist for column names, and also the column order of the archive CSV header and rows.
	 */
	public static final List<String> COLUMNS = Arrays.asList("id", "timestamp", "source", "level",
			"object_name", "object_type", "action", "message", "additional_data");
	/**
	 * The fields reported by distinctWithCounts, in this key order.
	 */
	private static final List<String> DISTINCT_COLUMNS = Arrays.asList("source", "level", "object_name",
			"object_type", "action");

	private DataSource dataSource;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Inserts all records in one batch on one connection; id is left out so that the database
	 * assigns it.
	 */
	public void persist(List<AuditLog> auditLogs) {
		execute("INSERT INTO audit_log (timestamp, source, level, object_name, object_type, action, message, "
				+ "additional_data) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new ArrayList<>(), statement -> {
			for (AuditLog log : auditLogs) {
				bind(statement, Arrays.asList(new Timestamp(log.getTimestamp().getTime()), log.getSource(),
						log.getLevel(), log.getObjectName(), log.getObjectType(), log.getAction(), log.getMessage(),
						log.getAdditionalData()));
				statement.addBatch();
			}
			return statement.executeBatch();
		});
	}

	public long count(FilterParameters filter) {
		return count(null, filter);
	}

	public long count(SearchParameters search, FilterParameters filter) {
		List<Object> params = new ArrayList<>();
		String sql = "SELECT COUNT(*) FROM audit_log" + where(search, filter, params);
		return execute(sql, params, statement -> {
			try (ResultSet rs = statement.executeQuery()) {
				// COUNT(*) without GROUP BY yields exactly one row, so the first row is read
				// directly.
				rs.next();
				return rs.getLong(1);
			}
		});
	}

	public List<LogEntry> select(SearchParameters search, FilterParameters filter, OrderParameters order,
			int start, int limit) {
		List<Object> params = new ArrayList<>();
		// Sorting adds id as a tiebreaker, so rows with equal sort values keep a fixed order
		// across pages; with no order given, rows come by id.
		String sql = "SELECT * FROM audit_log" + where(search, filter, params) + " ORDER BY "
				+ (order == null ? "id" : column(order.getField()) + (order.isAscending() ? " ASC" : " DESC") + ", id")
				+ " LIMIT ? OFFSET ?";
		// LIMIT and OFFSET go after the WHERE values because placeholders bind by position. start
		// is a row offset, so start 2 with limit 2 gives rows 3 and 4.
		params.add(limit);
		params.add(start);
		return execute(sql, params, statement -> {
			List<LogEntry> entries = new ArrayList<>();
			// Rows are read inside the work because execute closes the statement and its result
			// set when it returns.
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					entries.add(new LogEntry(rs.getLong("id"), rs.getTimestamp("timestamp"), rs.getString("source"),
							rs.getString("level"), rs.getString("object_name"), rs.getString("object_type"),
							rs.getString("action"), rs.getString("message"), rs.getString("additional_data")));
				}
			}
			return entries;
		});
	}

	public long countDistinct(SearchParameters search, FilterParameters filter) {
		return selectDistinctWithCounts(search, filter).size();
	}

	public List<String> selectDistinct(SearchParameters search, FilterParameters filter) {
		return new ArrayList<>(selectDistinctWithCounts(search, filter).keySet());
	}

	public Map<String, Integer> selectDistinctWithCounts(SearchParameters search, FilterParameters filter) {
		// search must be non-null. Its field picks the grouped column and, when it has text, also
		// the LIKE condition.
		String column = column(search.getField());
		List<Object> params = new ArrayList<>();
		String sql = "SELECT " + column + ", COUNT(*) FROM audit_log" + where(search, filter, params)
				+ " GROUP BY " + column + " ORDER BY " + column;
		return execute(sql, params, statement -> {
			Map<String, Integer> counts = new LinkedHashMap<>();
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					counts.put(rs.getString(1), rs.getInt(2));
				}
			}
			return counts;
		});
	}

	public Map<String, Map<String, Integer>> distinctWithCounts(FilterParameters filter) {
		Map<String, Map<String, Integer>> result = new LinkedHashMap<>();
		for (String column : DISTINCT_COLUMNS) {
			// Null text adds no search condition, so each field's map covers every row the filter
			// keeps.
			result.put(column, selectDistinctWithCounts(new SearchParameters(column, null), filter));
		}
		return result;
	}

	public void purge(FilterParameters filter) {
		List<Object> params = new ArrayList<>();
		// With a null filter, or one with no bounds and no fields, the WHERE clause is empty and
		// every row is deleted.
		String sql = "DELETE FROM audit_log" + where(null, filter, params);
		execute(sql, params, PreparedStatement::executeUpdate);
	}

	/**
	 * This is the only path by which a field name reaches SQL text; every value travels as a
	 * parameter.
	 */
	private static String column(String field) {
		if (!COLUMNS.contains(field)) {
			throw new IllegalArgumentException("Unknown audit field: " + field);
		}
		return field;
	}

	private static String where(SearchParameters search, FilterParameters filter, List<Object> params) {
		List<String> conditions = new ArrayList<>();
		if (filter != null) {
			if (filter.getStart() != null) {
				// Both time bounds are inclusive.
				conditions.add("timestamp >= ?");
				params.add(new Timestamp(filter.getStart().getTime()));
			}
			if (filter.getEnd() != null) {
				conditions.add("timestamp <= ?");
				params.add(new Timestamp(filter.getEnd().getTime()));
			}
			// A non-null filter must carry a non-null fields map.
			for (Map.Entry<String, String> field : filter.getFields().entrySet()) {
				conditions.add(column(field.getKey()) + " = ?");
				params.add(field.getValue());
			}
		}
		if (search != null) {
			String column = column(search.getField());
			if (search.getText() != null && !search.getText().isEmpty()) {
				// The CAST lets LOWER and LIKE apply to any column, id and timestamp included.
				conditions.add("LOWER(CAST(" + column + " AS VARCHAR(4000))) LIKE ? ESCAPE '\\'");
				// Backslash, % and _ are escaped so they match literally: 100% becomes %100\%%,
				// and _ no longer matches any single character.
				params.add("%" + search.getText().toLowerCase().replaceAll("[\\\\%_]", "\\\\$0") + "%");
			}
		}
		return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
	}

	private static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
	}

	/**
	 * Like a Function, but allowed to throw SQLException.
	 */
	private interface StatementWork<T> {
		T apply(PreparedStatement statement) throws SQLException;
	}

	// Runs the work on a statement with the parameters bound; an SQL error is thrown unchecked.
	private <T> T execute(String sql, List<Object> params, StatementWork<T> work) {
		// Each call opens and closes its own connection.
		try (Connection connection = dataSource.getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			bind(statement, params);
			return work.apply(statement);
		}
		catch (SQLException e) {
			throw new IllegalStateException("Audit database error: " + e.getMessage(), e);
		}
	}
}
