/*
 * Declares method editing on the class generated for an entity, identified by class id. It covers
 * adding, deleting, editing and overriding methods, and listing the methods that can be overridden
 * or are already implemented for a node.
 */
package dravedor.designer.services;

/**
 * 实体生成类的方法编辑服务（通过RMI调用IDE）
 */
public interface CodeService {

	boolean addMethod(String classId);

	boolean deleteMethod(String classId, String methodName, String parameterTypes);

	boolean editMethod(String classId, String methodName, String parameterTypes);

	Object getMethodsCanbeOverride(String classId, String nodeName);

	Object getMethodsImplemented(String classId, String nodeName);

	boolean overrideMethod(String classId, String methodName, String nodeName, String parameterTypes);

}
