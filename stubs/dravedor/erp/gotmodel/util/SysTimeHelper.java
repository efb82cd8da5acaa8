// Stand-in for the maker's dravedor.erp.gotmodel.util.SysTimeHelper: time helpers (only simpleTime is used).
package dravedor.erp.gotmodel.util;

import java.sql.Time;

public class SysTimeHelper {

	/**
	 * The time of day of a point in time (local time zone, whole seconds); toString() gives HH:mm:ss.
	 */
	public static Time simpleTime(long millis) {
		return Time.valueOf(new Time(millis).toLocalTime());
	}
}
