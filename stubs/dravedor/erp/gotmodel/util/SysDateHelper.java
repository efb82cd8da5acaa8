// Stand-in for the maker's dravedor.erp.gotmodel.util.SysDateHelper: date helpers (only simpleDate is used).
package dravedor.erp.gotmodel.util;

import java.sql.Date;

public class SysDateHelper {

	/**
	 * The date part of a point in time (local time zone); toString() gives yyyy-MM-dd.
	 */
	public static Date simpleDate(long millis) {
		return Date.valueOf(new Date(millis).toLocalDate());
	}
}
