/*
 * Reads the schemas as one XML string and stores a replacement string.
 */
package dravedor.designer.services;

/**
 * 设计器Schemas的读取与保存
 */
public interface ResolverService {

	String getSchemas();

	String setSchemas(String schemaXml);

}
