// Stand-in for the maker's dravedor.erp.framework.core.ObjectContainer: a registry of singletons keyed by interface.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局对象容器：按接口类存放单例对象
 */
public final class ObjectContainer {

	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<Class<?>, Object>();

	private ObjectContainer() {
	}

	/**
	 * 注册（或替换）接口对应的单例对象
	 */
	public static void registerInstance(Class<?> type, Object instance) {
		instances.put(type, instance);
	}

	/**
	 * 获取接口对应的单例对象，未注册时抛出异常
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> type) {
		Object instance = instances.get(type);
		if (instance == null) {
			throw new ERPException(String.format("对象未注册：%s", type.getName()));
		}
		return (T) instance;
	}

	/**
	 * 清空指定名称的容器；唯一的容器以ObjectContainer的类名命名
	 */
	public static void clear(String containerName) {
		if (ObjectContainer.class.getName().equals(containerName)) {
			instances.clear();
		}
	}
}
