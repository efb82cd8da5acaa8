// Plain stand-in for the IDE: the RMI peer bound as "code" that answers the designer's dravedor.designer.rmi.CodeOperation calls.
package dravedor.ide;

import dravedor.designer.rmi.CodeOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * IDE的替身：在127.0.0.1的rmi.port端口（conf/environment.cfg）上建立RMI注册表并绑定code。
 * 从安装目录源码文件夹（Project/Server/DravedorERP下）中所问类型的生成Java源码回答：
 * 已实现的方法为该文件声明的方法；可覆盖的方法为其父类（沿继承链，能找到源码者）声明而该文件未声明的方法。
 * 要求打开、覆盖、删除的方法只记录在列表中。
 * 用法：java dravedor.ide.CodeOperationStandIn &lt;安装目录&gt;
 */
public class CodeOperationStandIn implements CodeOperation {

	private final File serverDir;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private Registry registry;

	public CodeOperationStandIn(File installationDir) {
		this.serverDir = new File(installationDir, "Project/Server/DravedorERP");
	}

	public static void main(String[] args) throws Exception {
		CodeOperationStandIn standIn = start(new File(args[0]));
		System.out.println("IDE stand-in bound as code on 127.0.0.1, answering from " + standIn.serverDir);
	}

	/**
	 * 建立注册表并绑定code
	 */
	public static CodeOperationStandIn start(File installationDir) throws IOException {
		Properties cfg = new Properties();
		try (InputStream in = new FileInputStream(new File(installationDir, "conf/environment.cfg"))) {
			cfg.load(in);
		}
		int port = Integer.parseInt(cfg.getProperty("rmi.port").trim());
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		RMIServerSocketFactory loopbackSockets = p -> new ServerSocket(p, 0, loopback);

		CodeOperationStandIn standIn = new CodeOperationStandIn(installationDir);
		standIn.registry = LocateRegistry.createRegistry(port, null, loopbackSockets);
		standIn.registry.rebind("code", UnicastRemoteObject.exportObject(standIn, 0, null, loopbackSockets));
		return standIn;
	}

	/**
	 * 解除绑定并关闭注册表
	 */
	public void stop() throws Exception {
		registry.unbind("code");
		UnicastRemoteObject.unexportObject(this, true);
		UnicastRemoteObject.unexportObject(registry, true);
	}

	/**
	 * 至今被要求的打开、覆盖、删除操作，依次记录
	 */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	@Override
	public void openMethodInEditor(String fullyQualifiedName, String methodName, String[] parameterTypes) {
		record(methodName == null ? "open " + fullyQualifiedName
				: String.format("open %s.%s(%s)", fullyQualifiedName, methodName, join(parameterTypes)));
	}

	@Override
	public void deleteMethod(String fullyQualifiedName, String methodName, String[] parameterTypes) {
		record(String.format("delete %s.%s(%s)", fullyQualifiedName, methodName, join(parameterTypes)));
	}

	@Override
	public void overrideMethod(String fullyQualifiedName, String methodName, String nodeName, String[] parameterTypes) {
		record(String.format("override %s.%s(%s) node=%s", fullyQualifiedName, methodName, join(parameterTypes),
				nodeName));
	}

	@Override
	public List<Map<String, Object>> getTypeImplementMethods(String entityName, String fullyQualifiedName,
			String nodeName) throws RemoteException {
		List<Map<String, Object>> methods = new ArrayList<Map<String, Object>>();
		for (JavaMethod method : readSource(fullyQualifiedName).methods) {
			methods.add(method.toMap());
		}
		return methods;
	}

	@Override
	public List<Map<String, Object>> getTypeUnImplementMethods(String entityName, String fullyQualifiedName,
			String nodeName) throws RemoteException {
		JavaSource source = readSource(fullyQualifiedName);
		Set<String> declared = new HashSet<String>();
		for (JavaMethod method : source.methods) {
			declared.add(method.key());
		}
		List<Map<String, Object>> methods = new ArrayList<Map<String, Object>>();
		Set<String> visited = new HashSet<String>();
		visited.add(fullyQualifiedName);
		String baseName = source.baseClassName();
		while (baseName != null && visited.add(baseName)) {
			File baseFile = findSourceFile(baseName);
			if (baseFile == null) {
				break;
			}
			JavaSource base = JavaSource.parse(baseName, read(baseFile));
			for (JavaMethod method : base.methods) {
				int modifier = method.modifier;
				if (!Modifier.isPrivate(modifier) && !Modifier.isStatic(modifier) && !Modifier.isFinal(modifier)
						&& declared.add(method.key())) {
					methods.add(method.toMap());
				}
			}
			baseName = base.baseClassName();
		}
		return methods;
	}

	private void record(String request) {
		requests.add(request);
		System.out.println(request);
	}

	private JavaSource readSource(String fullyQualifiedName) throws RemoteException {
		File file = findSourceFile(fullyQualifiedName);
		if (file == null) {
			throw new RemoteException(String.format("源码中不存在类型：%s", fullyQualifiedName));
		}
		return JavaSource.parse(fullyQualifiedName, read(file));
	}

	// 在源码文件夹中查找类型的源文件：路径以<包路径>/<类名>.java结尾
	private File findSourceFile(String fullyQualifiedName) throws RemoteException {
		String relativePath = "/" + fullyQualifiedName.replace('.', '/') + ".java";
		if (!serverDir.isDirectory()) {
			return null;
		}
		try (Stream<Path> paths = Files.walk(serverDir.toPath())) {
			return paths.filter(p -> Files.isRegularFile(p) && p.toString().replace('\\', '/').endsWith(relativePath))
					.map(Path::toFile).findFirst().orElse(null);
		} catch (IOException e) {
			throw new RemoteException("查找源文件失败", e);
		}
	}

	private static String read(File file) throws RemoteException {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RemoteException("读取源文件失败：" + file, e);
		}
	}

	private static String join(String[] values) {
		return values == null ? "" : String.join(",", values);
	}

	/**
	 * 源文件中顶层类型的包、导入、父类及声明的方法
	 */
	static class JavaSource {
		private static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s+([\\w.]+)\\s*;");
		private static final Pattern IMPORT = Pattern.compile("\\bimport\\s+([\\w.]+)\\s*;");
		private static final Pattern ANNOTATION = Pattern.compile("@[\\w.]+(\\s*\\([^()]*\\))?");
		private static final Pattern METHOD = Pattern.compile(
				"((?:(?:public|protected|private|static|final|abstract|synchronized|native|strictfp|default)\\s+)*)"
						+ "(?:<.*>\\s*)?([\\w.$]+(?:\\s*<.*>)?(?:\\s*\\[\\s*\\])*)\\s+(\\w+)\\s*\\((.*)\\)"
						+ "(?:\\s*\\[\\s*\\])*(?:\\s*throws\\s+[\\w.$,\\s<>]+)?",
				Pattern.DOTALL);
		private static final Set<String> MODIFIERS = new HashSet<String>(java.util.Arrays.asList("public",
				"protected", "private", "static", "final", "abstract", "synchronized", "native", "strictfp",
				"default"));

		String packageName = "";
		List<String> imports = new ArrayList<String>();
		String extendsName;
		List<JavaMethod> methods = new ArrayList<JavaMethod>();

		static JavaSource parse(String fullyQualifiedName, String text) {
			JavaSource source = new JavaSource();
			String code = stripCommentsAndLiterals(text);
			Matcher matcher = PACKAGE.matcher(code);
			if (matcher.find()) {
				source.packageName = matcher.group(1);
			}
			matcher = IMPORT.matcher(code);
			while (matcher.find()) {
				source.imports.add(matcher.group(1));
			}
			String simpleName = fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.') + 1);
			matcher = Pattern.compile("\\b(class|interface|enum)\\s+" + Pattern.quote(simpleName) + "\\b").matcher(code);
			if (!matcher.find()) {
				return source;
			}
			int bodyStart = code.indexOf('{', matcher.end());
			if (bodyStart < 0) {
				return source;
			}
			Matcher extendsMatcher = Pattern.compile("\\bextends\\s+([\\w.$]+)")
					.matcher(code.substring(matcher.end(), bodyStart));
			if (extendsMatcher.find()) {
				source.extendsName = extendsMatcher.group(1);
			}
			// 只看类体第一层：遇到"{"或";"时检查前面的声明头是否为方法
			StringBuilder header = new StringBuilder();
			int depth = 1;
			for (int i = bodyStart + 1; i < code.length() && depth > 0; i++) {
				char c = code.charAt(i);
				if (depth == 1) {
					if (c == '{' || c == ';') {
						source.addMethod(header.toString(), simpleName);
						header.setLength(0);
						if (c == '{') {
							depth++;
						}
					} else if (c == '}') {
						depth--;
					} else {
						header.append(c);
					}
				} else if (c == '{') {
					depth++;
				} else if (c == '}') {
					depth--;
					if (depth == 1) {
						header.setLength(0);
					}
				}
			}
			return source;
		}

		private void addMethod(String header, String simpleName) {
			String declaration = ANNOTATION.matcher(header).replaceAll(" ").trim();
			if (declaration.contains("=")) {
				return;
			}
			Matcher matcher = METHOD.matcher(declaration);
			if (!matcher.matches() || MODIFIERS.contains(matcher.group(2)) || matcher.group(3).equals(simpleName)) {
				return;
			}
			JavaMethod method = new JavaMethod();
			for (String word : matcher.group(1).trim().split("\\s+")) {
				method.modifier |= modifierOf(word);
			}
			method.returnType = normalize(matcher.group(2));
			method.name = matcher.group(3);
			List<String> parameterTypes = new ArrayList<String>();
			for (String parameter : splitParameters(matcher.group(4))) {
				String p = ANNOTATION.matcher(parameter).replaceAll(" ").replaceAll("\\bfinal\\b", " ").trim();
				Matcher typeAndName = Pattern.compile("(.*?)\\s*\\b(\\w+)$", Pattern.DOTALL).matcher(p);
				if (typeAndName.matches()) {
					parameterTypes.add(normalize(typeAndName.group(1)));
				}
			}
			method.parameterTypes = parameterTypes.toArray(new String[0]);
			methods.add(method);
		}

		/**
		 * 父类的全名（按导入、同包推断）
		 */
		String baseClassName() {
			if (extendsName == null) {
				return null;
			}
			if (extendsName.contains(".")) {
				return extendsName;
			}
			for (String imported : imports) {
				if (imported.endsWith("." + extendsName)) {
					return imported;
				}
			}
			return packageName.isEmpty() ? extendsName : packageName + "." + extendsName;
		}

		private static int modifierOf(String word) {
			switch (word) {
				case "public": return Modifier.PUBLIC;
				case "protected": return Modifier.PROTECTED;
				case "private": return Modifier.PRIVATE;
				case "static": return Modifier.STATIC;
				case "final": return Modifier.FINAL;
				case "abstract": return Modifier.ABSTRACT;
				case "synchronized": return Modifier.SYNCHRONIZED;
				case "native": return Modifier.NATIVE;
				case "strictfp": return Modifier.STRICT;
				default: return 0;
			}
		}

		private static List<String> splitParameters(String parameters) {
			List<String> result = new ArrayList<String>();
			int angle = 0;
			StringBuilder current = new StringBuilder();
			for (char c : parameters.toCharArray()) {
				if (c == '<') {
					angle++;
				} else if (c == '>') {
					angle--;
				}
				if (c == ',' && angle == 0) {
					result.add(current.toString());
					current.setLength(0);
				} else {
					current.append(c);
				}
			}
			if (current.toString().trim().length() > 0) {
				result.add(current.toString());
			}
			return result;
		}

		private static String normalize(String type) {
			return type.replaceAll("\\s+", " ").replaceAll("\\s*([<>,\\[\\]])\\s*", "$1").replace(",", ", ").trim();
		}

		// 去掉注释，清空字符串与字符字面量的内容
		private static String stripCommentsAndLiterals(String text) {
			StringBuilder out = new StringBuilder(text.length());
			int i = 0;
			while (i < text.length()) {
				char c = text.charAt(i);
				if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '/') {
					while (i < text.length() && text.charAt(i) != '\n') {
						i++;
					}
				} else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*') {
					int end = text.indexOf("*/", i + 2);
					i = end < 0 ? text.length() : end + 2;
					out.append(' ');
				} else if (c == '"' || c == '\'') {
					out.append(c);
					i++;
					while (i < text.length() && text.charAt(i) != c) {
						if (text.charAt(i) == '\\') {
							i++;
						}
						i++;
					}
					out.append(c);
					i++;
				} else {
					out.append(c);
					i++;
				}
			}
			return out.toString();
		}
	}

	/**
	 * 一个方法声明
	 */
	static class JavaMethod {
		String name;
		String returnType;
		int modifier;
		String[] parameterTypes;

		// 用于比较是否为同一方法：方法名及去掉泛型与包名的参数类型
		String key() {
			StringBuilder key = new StringBuilder(name).append('(');
			for (String type : parameterTypes) {
				String erased = type.replaceAll("<.*>", "").replace("...", "[]");
				key.append(erased.substring(erased.lastIndexOf('.') + 1)).append(',');
			}
			return key.append(')').toString();
		}

		Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", name);
			map.put("returnType", returnType);
			map.put("modifier", Integer.valueOf(modifier));
			map.put("parameterTypes", parameterTypes.clone());
			return map;
		}
	}
}
