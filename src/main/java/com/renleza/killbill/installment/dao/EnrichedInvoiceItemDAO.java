/*
 * Batch-inserts rows into cartwheel_invoice_items through a JDBI SQL-object batch, taking one row
 * from each position of four parallel string lists and sending the batch in chunks of 100.
 */
package com.renleza.killbill.installment.dao;

import java.io.Closeable;
import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.customizers.BatchChunkSize;

public interface EnrichedInvoiceItemDAO extends Closeable {
	
	/**
	 * Entry i of each bound list makes up row i. The returned array holds one update count per
	 * inserted row.
	 */
	@SqlBatch("INSERT INTO cartwheel_invoice_items (item_id, invoice_id, category, stcs_chart_of_accounts_category) "
			+ "VALUES (:item_id, :invoice_id, :category, :stcs_chart_of_accounts_category)")
	@BatchChunkSize(100)
	public int[] insertEnrichedInvoiceItems(@Bind("item_id") final List<String> invoiceItemId,
			@Bind("invoice_id") final List<String> invoiceId,
			@Bind("category") final List<String> category,
			@Bind("stcs_chart_of_accounts_category") final List<String> chartOfAccountsCategory);
	
}
