// Stand-in for the maker's info.dravedor.got.utils.GOTPropertyUtils: reads the <Properties>/<Property> block of a GOT node.
package info.dravedor.got.utils;

import org.dom4j.Element;

public class GOTPropertyUtils {

	/**
	 * The {@code Properties/Property} element of the node whose {@code Name} is propertyName; null if absent.
	 */
	public static Element getProperty(Element node, String propertyName) {
		Element properties = node.element("Properties");
		if (properties == null)
			return null;
		for (Element property : properties.elements("Property"))
			if (propertyName.equals(property.elementText("Name")))
				return property;
		return null;
	}

	/**
	 * The {@code Value} text of that property; null if the property is absent.
	 */
	public static String getPropertyValue(Element node, String propertyName) {
		Element property = getProperty(node, propertyName);
		return property == null ? null : property.elementText("Value");
	}
}
