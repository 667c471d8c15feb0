/*
 * Exports filtered audit records as UTF-8 CSV, with a header row taken from the table's columns
 * and then one row per record, fetched a page at a time. With compression on, the file is a zip
 * that holds a single CSV entry. Only the csv type is accepted.
 */
package com.pb.spectrum.platform.server.common.audit.archive;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;
import com.pb.spectrum.platform.server.common.audit.model.AuditQueryProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes every record that matches a filter to a CSV file, or to the one entry of a zip.
 */
public class AuditLogArchiver {
	private static final int PAGE_LENGTH = 1000;

	public void archive(String parserType, AuditQueryProvider provider, File file, FilterParameters filter,
			OrderParameters order, boolean compress) throws Exception {
		if (!"csv".equals(parserType)) {
			throw new IllegalArgumentException("Unsupported archive type: " + parserType);
		}
		OutputStream out = new FileOutputStream(file);
		if (compress) {
			ZipOutputStream zip = new ZipOutputStream(out);
			// The entry name drops a trailing .zip and adds .csv, so audit.zip gives audit.csv and
			// audit also gives audit.csv.
			zip.putNextEntry(new ZipEntry(file.getName().replaceFirst("\\.zip$", "") + ".csv"));
			out = zip;
		}
		// Closing the writer also closes the zip stream, which finishes its entry, and then the
		// file.
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
			writer.write(String.join(",", AuditDBAccess.COLUMNS) + "\n");
			// Reads page by page, since the unpaged selects stop at a fixed number of rows.
			List<LogEntry> entries;
			int page = 0;
			do {
				// Page numbers count pages, not rows. A page shorter than PAGE_LENGTH ends the
				// loop, so 2500 rows take pages 0, 1 and 2, and exactly 2000 rows take one extra
				// empty read.
				entries = provider.select(filter, page++, PAGE_LENGTH, order);
				for (LogEntry entry : entries) {
					// Values must stay in the order of COLUMNS to line up with the header;
					// timestamps print as UTC instants ending in Z.
					Object[] values = { entry.getId(),
							entry.getTimestamp() == null ? null : entry.getTimestamp().toInstant(), entry.getSource(),
							entry.getLevel(), entry.getObjectName(), entry.getObjectType(), entry.getAction(),
							entry.getMessage(), entry.getAdditionalData() };
					for (int i = 0; i < values.length; i++) {
						writer.write((i == 0 ? "" : ",") + csv(values[i]));
					}
					writer.write("\n");
				}
			} while (entries.size() == PAGE_LENGTH);
		}
	}

	/**
	 * Quotes a field only if it holds a comma, quote, CR or LF, and doubles any inner quotes: old,
	 * first becomes "old, first", and null becomes an empty field.
	 */
	private static String csv(Object value) {
		String text = value == null ? "" : value.toString();
		if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
			return "\"" + text.replace("\"", "\"\"") + "\"";
		}
		return text;
	}
}
