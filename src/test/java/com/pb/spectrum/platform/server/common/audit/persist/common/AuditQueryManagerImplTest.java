/*
 * Exercises the query manager against three records: Flow A (Platform, INFO, 1000 ms), Flow B
 * (Platform, ERROR, 2000 ms, message Failed: 100% of rows) and User_1 (Client, INFO, 3000 ms). The
 * tests cover inclusive time bounds, case-insensitive search with literal wildcards, ordering,
 * paging, the 5000-row cap on unpaged selects, refusal of unknown field names, distinct values and
 * purge.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import static com.pb.spectrum.platform.server.common.audit.persist.common.AuditTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.audit.query.SearchParameters;
import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class AuditQueryManagerImplTest {
	private final AuditDBAccess db = database();
	private final AuditQueryManagerImpl manager = new AuditQueryManagerImpl();

	@Before
	public void records() {
		manager.setAuditDBAccess(db);
		db.persist(Arrays.asList(log(1000, "Platform", "INFO", "Flow A", "started"),
				log(2000, "Platform", "ERROR", "Flow B", "Failed: 100% of rows"),
				log(3000, "Client", "INFO", "User_1", "created")));
	}

	/**
	 * Pairs up field names with their values; an odd count of strings throws.
	 */
	private static FilterParameters filter(Long start, Long end, String... fieldValues) {
		Map<String, String> fields = new HashMap<>();
		for (int i = 0; i < fieldValues.length; i += 2) {
			fields.put(fieldValues[i], fieldValues[i + 1]);
		}
		return FilterParameters.fieldsFilter(start == null ? null : new Date(start), end == null ? null : new Date(end), fields);
	}

	@Test
	public void countsAndSelectsWithFilterSearchOrderAndPages() throws Exception {
		// Bounds are inclusive, so the records at 1000 and 2000 both count.
		assertEquals(2, manager.count(filter(1000L, 2000L, "source", "Platform")));
		assertEquals(1, manager.count(new SearchParameters("message", "FAILED"), null));
		// _ is matched literally, so only User_1 counts, not all three names.
		assertEquals(1, manager.count(new SearchParameters("object_name", "_"), null));
		// Newest first, since the order is by timestamp descending.
		assertEquals(Arrays.asList("Flow B", "Flow A"), names(manager.select(new SearchParameters("source", "plat"),
				null, 0, 10, new OrderParameters("timestamp", false))));
		// Page 1 of length 2 holds only the third record.
		assertEquals(Arrays.asList("User_1"), names(manager.select(filter(null, null), 1, 2, null)));
		// Limit 1 and skip 1 give the second record by timestamp.
		assertEquals(Arrays.asList("Flow B"), names(manager.select(1, 1, new OrderParameters("timestamp", true))));
	}

	@Test
	public void unpagedSelectsStopAt5000Rows() throws Exception {
		// 5004 rows in all, so a cap shows up as exactly 5000.
		db.persist(Collections.nCopies(5001, log(5000, "Bulk", "INFO", "n", "m")));
		assertEquals(5000, manager.select(filter(null, null), null).size());
		assertEquals(5000, manager.select(new SearchParameters("source", "bulk"), null, null).size());
	}

	@Test
	public void unknownFieldIsRefusedBeforeSql() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> manager.count(filter(null, null, "nope", "x")));
		assertThrows(IllegalArgumentException.class,
				() -> manager.count(new SearchParameters("1=1; DROP TABLE audit_log; --", "x"), null));
		assertThrows(IllegalArgumentException.class,
				() -> manager.select(0, 10, new OrderParameters("id DESC; DROP TABLE audit_log", true)));
		// All three rows remain, so none of the refused calls touched the table.
		assertEquals(3, manager.count(null));
	}

	@Test
	public void distinctValuesForOneFieldAndEveryField() throws Exception {
		assertEquals(2, manager.countDistinct(new SearchParameters("level", null), null));
		assertEquals(Arrays.asList("Flow A", "Flow B"),
				manager.selectDistinct(new SearchParameters("object_name", "flow"), null));
		// Empty text matches all values; the INFO filter leaves out Flow B but not its source,
		// which Flow A shares.
		assertEquals(Arrays.asList("Client", "Platform"),
				manager.selectDistinct(new SearchParameters("source", ""), filter(null, null, "level", "INFO")));
		assertEquals("{ERROR=1, INFO=2}", manager.selectDistinctWithCounts(new SearchParameters("level", null), null).toString());
		// From 2000 ms on, Flow B and User_1 remain, and both are of type Job.
		Map<String, Map<String, Integer>> all = manager.selectDistinctWithCounts(filter(2000L, null));
		assertEquals(Arrays.asList("source", "level", "object_name", "object_type", "action"),
				new ArrayList<>(all.keySet()));
		assertEquals("{Job=2}", all.get("object_type").toString());
	}

	@Test
	public void purgeDeletesOnlyMatchingRecords() throws Exception {
		// Deletes rows at or before 2000 ms with level INFO, which is only Flow A.
		manager.purge(filter(null, 2000L, "level", "INFO"));
		assertEquals(Arrays.asList("Flow B", "User_1"), names(manager.select(10, 0, null)));
	}
}
