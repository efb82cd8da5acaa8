/*
 * Declares yes-or-no checks, by layer name, for editing, creating, merging and recycling in a
 * layer.
 */
package dravedor.designer.core;

public interface LayerAuthorizationManager {
	public boolean canEdit(String layerName);
	public boolean canCreate(String layerName);
	public boolean canMerge(String layerName);
	public boolean canRecycle(String layerName);
}
