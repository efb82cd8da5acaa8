/*
 * Maps an entity id to the XML file that defines that entity on disk.
 */
package dravedor.designer.core;

import java.io.File;

/**
 * 实体定位器：根据实体Id找到实体的XML文件
 */
public interface GOTEntityLocator {

	File getEntityXml(String entityId);

}
