package dravedor.designer.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * IDE端代码操作的远程接口（RMI绑定名为code）
 */
public interface CodeOperation extends Remote {

	/**
	 * 在编辑器中打开类，methodName不为空时定位到该方法
	 */
	void openMethodInEditor(String fullyQualifiedName, String methodName, String[] parameterTypes)
			throws RemoteException;

	/**
	 * 删除类中的方法
	 */
	void deleteMethod(String fullyQualifiedName, String methodName, String[] parameterTypes) throws RemoteException;

	/**
	 * 在类中覆盖父类的方法
	 */
	void overrideMethod(String fullyQualifiedName, String methodName, String nodeName, String[] parameterTypes)
			throws RemoteException;

	/**
	 * 可被覆盖（类中未实现）的方法，每个方法含modifier（Integer）和parameterTypes（String[]）
	 */
	List<Map<String, Object>> getTypeUnImplementMethods(String entityName, String fullyQualifiedName, String nodeName)
			throws RemoteException;

	/**
	 * 类中已实现的方法，每个方法含modifier（Integer）和parameterTypes（String[]）
	 */
	List<Map<String, Object>> getTypeImplementMethods(String entityName, String fullyQualifiedName, String nodeName)
			throws RemoteException;
}
