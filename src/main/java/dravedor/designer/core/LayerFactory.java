/*
 * Creates a named layer with a spec flag and recycles a named layer, returning an untyped result.
 */
package dravedor.designer.core;

/**
 * 层的创建与回收
 */
public interface LayerFactory {

	void createLayer(String layer, boolean enableSpec);

	Object recycleLayer(String layer);

}
