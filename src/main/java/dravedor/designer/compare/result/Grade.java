/*
 * Severity levels for comparison results, plus two lookups that map an attribute key or a property
 * name to a level.
 */
package dravedor.designer.compare.result;

import java.util.ArrayList;
import java.util.List;

public enum Grade {
	INFO,WARNING,ERROR,FITAL,OFF;

	/**
	 * Builds a fresh list on every call. A key found in that list gets INFO, and every other key,
	 * including null, gets ERROR; getPropertyGrade works the same way for names.
	 */
	public static Grade getAttributeGrade(String key) {
		List<String> info_Attribute = new ArrayList<String>();
		info_Attribute.add("");info_Attribute.add("");
		if(info_Attribute.contains(key)){
			return INFO;
		}
		return ERROR;
	}
	public static Grade getPropertyGrade(String name) {
		List<String> info_property = new ArrayList<String>();
		info_property.add("");info_property.add("");
		if(info_property.contains(name)){
			return INFO;
		}
		return ERROR;
	}
}
