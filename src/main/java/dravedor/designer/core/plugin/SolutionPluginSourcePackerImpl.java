/*
 * Builds the deliverables of one solution plugin in a target directory: a jar of compiled classes,
 * a jar of sources, a jar of JavaDoc produced by the external javadoc tool, and a copy of the
 * plugin's lib directory. packSolutionPluginSource runs these four stages in that order, and each
 * stage gets its input folders from the SolutionPluginLocator held in the ObjectContainer. A
 * failure in any stage is wrapped in a WARN-level ERPException, which skips the later stages but
 * leaves files already written in place. The JavaDoc stage writes an argument file, builds a
 * classpath from the environment's lib folders and the layer chain, waits for the child process
 * and then zips its temporary output.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * 方案扩展包源码打包实现
 */
public class SolutionPluginSourcePackerImpl implements SolutionPluginSourcePacker {
	/**
	 * Static so that the anonymous output-draining threads in packDoc can log through it as well.
	 */
	private static Logger log = Logger.getLogger(SolutionPluginSourcePackerImpl.class);

	@Override
	public void packSolutionPluginSource(String solutionName, String solutionPluginName, File targetPath) {
		// The target folder is created up front because every later stage writes into it directly.
		if (!targetPath.exists()) {
			targetPath.mkdirs();
		}
		
		// 首先打包字节码
		try {
			log.info(String.format("打包方案%s插件%s字节码", solutionName, solutionPluginName));
			// The stages run in sequence; an exception in one is rethrown, so for example a failed
			// class jar means no source jar, JavaDoc or lib copy is produced.
			packClass(solutionName, solutionPluginName, targetPath);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("打包方案插件包字节码时出现错误：%s  %s", solutionName, solutionPluginName), e);
		}

		// 再打包源码
		try {
			log.info(String.format("打包方案%s插件%s源码", solutionName, solutionPluginName));
			packSource(solutionName, solutionPluginName, targetPath);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("打包方案插件包源码时出现错误：%s  %s", solutionName, solutionPluginName), e);
		}

		// 然后处理文档
		try {
			log.info(String.format("打包方案%s插件%s JavaDoc", solutionName, solutionPluginName));
			// Caught as Exception rather than IOException because packDoc also throws the
			// InterruptedException from waiting on the javadoc process.
			packDoc(solutionName, solutionPluginName, targetPath);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("打包方案插件包JavaDoc时出现错误：%s  %s", solutionName, solutionPluginName), e);
		}
		
		// 处理依赖Jar
		try {
			log.info(String.format("打包方案%s插件%s依赖Jar", solutionName, solutionPluginName));
			SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
			File solutionPluginLibDir = solutionPluginLocator.getSolutionPluginLibDir(solutionName, solutionPluginName);
			// A plugin without a lib folder is valid; the copy is simply skipped.
			if(solutionPluginLibDir.exists()){
				// Copies the folder itself, so its jars end up in a lib subfolder of targetPath
				// rather than loose beside the plugin jars.
				FileUtils.copyDirectoryToDirectory(solutionPluginLibDir, targetPath);
			}
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("打包方案插件包依赖Jar时出现错误：%s  %s", solutionName, solutionPluginName), e);
		}

	}

	/**
	 * 方案插件包打包字节码
	 * 
	 * @param solutionName
	 * @param solutionPluginName
	 * @param targetPath
	 * @throws IOException
	 */
	private void packClass(String solutionName, String solutionPluginName, File targetPath) throws IOException {
		// Produces "<plugin>.plugin.jar"; the source and doc jars use the same suffix with
		// "-source" and "-javadoc" inserted before it.
		File classJarFile = new File(targetPath, solutionPluginName + ".plugin.jar");
		classJarFile.getParentFile().mkdirs();

		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		// manifest属性值
		mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Marks every package in the jar as sealed, so its classes must all be loaded from this
		// one jar.
		mainAttributes.put(Attributes.Name.SEALED, "true");
		// Only the class jar records the framework version; the source and doc manifests carry no
		// such attribute.
		mainAttributes.put(new Attributes.Name("Framework-Version"), FrameworkVersion.getInstance().getVersion());
		
		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(classJarFile), manifest)) {
			SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
			File classesDir = solutionPluginLocator.getSolutionPluginClassesDir(solutionName, solutionPluginName);
			Collection<File> files = FileUtils.listFilesAndDirs(classesDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			// The listing includes the root folder itself; its path is no longer than the prefix,
			// so the substring below would fail on it.
			files.remove(classesDir);
			for (File file : files) {
				// Strips the root plus one separator, e.g. root C:\p\classes and file
				// C:\p\classes\a\B.class give a\B.class.
				String pathname = file.getAbsolutePath().substring(classesDir.getAbsolutePath().length() + 1);
				if (!isPack(pathname, solutionName, solutionPluginName)) {
					continue;
				}
				if (file.isFile()) {
					// Jar entry names always use '/', whatever the platform separator.
					JarEntry jarEntry = new JarEntry(pathname.replace(File.separatorChar, '/'));
					jarEntry.setMethod(JarOutputStream.DEFLATED);
					jarEntry.setTime(file.lastModified());
					jarOutputStream.putNextEntry(jarEntry);

					byte[] readBuffer = new byte[4096];
					int bytesIn;
					try (InputStream inputStream = new FileInputStream(file)) {
						while ((bytesIn = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
							jarOutputStream.write(readBuffer, 0, bytesIn);
						}
					}
				} else {
					JarEntry jarEntry = new JarEntry(pathname.replace(File.separatorChar, '/') + "/");
					// A STORED entry must have its size and CRC set before putNextEntry or the jar
					// stream rejects it; an empty folder entry has both as zero.
					jarEntry.setMethod(JarOutputStream.STORED);
					jarEntry.setSize(0);
					jarEntry.setCrc(0);
					jarEntry.setTime(file.lastModified());
					jarOutputStream.putNextEntry(jarEntry);
				}
			}
		}
	}

	/**
	 * 方案插件打包源码
	 * 
	 * @param solutionName
	 * @param solutionPluginName
	 * @param targetPath
	 * @throws IOException
	 */
	private void packSource(String solutionName, String solutionPluginName, File targetPath) throws IOException {
		File sourceJarFile = new File(targetPath, String.format("%s-source%s", solutionPluginName, ".plugin.jar"));
		sourceJarFile.getParentFile().mkdirs();

		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		// manifest属性值
		mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mainAttributes.put(Attributes.Name.SEALED, "true");

		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(sourceJarFile), manifest)) {
			SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
			File pluginSourceDir = solutionPluginLocator.getSolutionPluginSourceRootDir(solutionName, solutionPluginName);
			// Unlike packClass this lists files only, so the source jar holds no separate folder
			// entries.
			Collection<File> files = FileUtils.listFiles(pluginSourceDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			for (File file : files) {
				String pathname = file.getAbsolutePath().substring(pluginSourceDir.getAbsolutePath().length() + 1);
				if (!isPack(pathname, solutionName, solutionPluginName)) {
					continue;
				}
				if (file.isFile()) {
					JarEntry jarEntry = new JarEntry(pathname.replace(File.separatorChar, '/'));
					jarEntry.setMethod(JarOutputStream.DEFLATED);
					jarEntry.setTime(file.lastModified());
					jarOutputStream.putNextEntry(jarEntry);

					byte[] readBuffer = new byte[4096];
					int bytesIn;
					try (InputStream inputStream = new FileInputStream(file)) {
						while ((bytesIn = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
							jarOutputStream.write(readBuffer, 0, bytesIn);
						}
					}
				} else {
					JarEntry jarEntry = new JarEntry(pathname.replace(File.separatorChar, '/') + "/");
					jarEntry.setMethod(JarOutputStream.STORED);
					jarEntry.setSize(0);
					jarEntry.setCrc(0);
					jarEntry.setTime(file.lastModified());
					jarOutputStream.putNextEntry(jarEntry);
				}
			}
		}
	}

	/**
	 * 方案插件打包文档
	 * 
	 * @param solutionName
	 * @param solutionPluginName
	 * @param targetPath
	 * @throws Exception
	 */
	private void packDoc(String solutionName, String solutionPluginName, File targetPath) throws Exception {
		// The current layer's name is both the title of the generated API docs and the starting
		// point of the layer walk that fills the classpath.
		String layer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		File docJarFile = new File(targetPath, String.format("%s-javadoc%s", solutionPluginName, ".plugin.jar"));
		// A random UUID folder under the temp directory gives each call its own javadoc output,
		// which is deleted once zipped.
		File docs = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		// javadoc reads its options from this file through the "@file" argument, which avoids
		// command line length limits for a long classpath.
		File argFile = File.createTempFile("javadoc-arguments", ".tmp");

		ArrayList<String> args = new ArrayList<>();
		// 输出路径
		args.add(String.format("-d %s", quote(docs.getAbsolutePath())));
		// 源码信息
		SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		File solutionPluginSourceRootDir = solutionPluginLocator.getSolutionPluginSourceRootDir(solutionName, solutionPluginName);
		args.add(String.format("-sourcepath %s", quote(solutionPluginSourceRootDir.getAbsolutePath())));
		// 类路径信息
		args.add("-classpath");
		// Order of classpath parts: jars anywhere under baseDir/lib, the plugin's compiled
		// classes, then the top-level jars of the framework and tomcat lib folders.
		Collection<File> classpaths = FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "lib"), new String[] { "jar" },
				true);
		classpaths.add(solutionPluginLocator.getSolutionPluginClassesDir(solutionName, solutionPluginName));
		classpaths.addAll(FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "framework"), new String[] { "jar" }, false));
		classpaths.addAll(FileUtils.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "tomcat"), new String[] { "jar" }, false));
		// Walks from the current layer down through each getLowerLayer link; the loop ends when a
		// layer lookup returns null or at the sentinel name checked below.
		for (LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer); layerDefination != null; layerDefination = ObjectContainer
				.getInstance(LayerDefinationManager.class).getLayer(layerDefination.getLowerLayer())) {
			// Layers named app, plg and ext add no jars; every other layer on the chain
			// contributes all jars under its lib folder.
			if(!layerDefination.getLayerName().equals("app")&&!layerDefination.getLayerName().equals("plg") && !layerDefination.getLayerName().equals("ext")){
				classpaths.addAll(FileUtils.listFiles(ObjectContainer.getInstance(LayerLocator.class).getLayerLibDir(layerDefination.getLayerName()), new String[] { "jar" }, true));								
			}
			if ("Dravedor_ERP_No_More_Layer".equals(layerDefination.getLowerLayer())) {
				break;
			}
		}
		StringBuffer buf_classpath = new StringBuffer();
		for (File classpath : classpaths) {
			// Each path is prefixed with the separator, so on Windows a and b give ";a;b", and the
			// leading separator is dropped below to give "a;b".
			buf_classpath.append(File.pathSeparatorChar).append(classpath.getAbsolutePath());
		}
		// An empty classpath still yields a quoted empty string so the preceding -classpath option
		// keeps its argument.
		args.add(quote(buf_classpath.length() > 0 ? buf_classpath.substring(1) : ""));
		// 高级信息
		args.add("-protected");
		args.add("-source 1.7");
		args.add("-encoding UTF-8");
		args.add("-docencoding UTF-8");
		// Single quotes keep the title containing a space as one argument inside the argument
		// file.
		args.add("-doctitle '" + layer + " API" + "'");
		args.add("-windowtitle '" + layer + " API" + "'");
		args.add("-use");
		args.add("-version");
		args.add("-author");
		args.add("-splitindex");
		// 附加包名
		Collection<File> listFiles = FileUtils.listFilesAndDirs(solutionPluginSourceRootDir, FalseFileFilter.FALSE, TrueFileFilter.TRUE);
		for (File file : listFiles) {
			if (!FileUtils.listFiles(file, new String[] { "java" }, false).isEmpty()) {
				String pathname = file.getAbsolutePath().substring(solutionPluginSourceRootDir.getAbsolutePath().length() + 1);
				if (!isPack(pathname, solutionName, solutionPluginName)) {
					continue;
				}
				// A relative folder such as com\x\y becomes the package name com.x.y.
				args.add(pathname.replace(File.separatorChar, '.'));
			}
		}
		// 准备生成参数文件，参数之间以空格分隔
		try(OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(argFile), "UTF-8");
			BufferedWriter writer = new BufferedWriter(outputStreamWriter);){
			for (int i = 0; i < args.size(); i++) {
				String curr = args.get(i);
				writer.write(curr);
				// Arguments are joined by single spaces, so a value with spaces must be quoted, as
				// done for paths and titles.
				writer.write(' ');
			}
		}
		// 调用命令生成文档
		final Process process = Runtime.getRuntime().exec(new String[] { new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Java/jdk/bin/javadoc.exe").getAbsolutePath(), "@" + argFile.getAbsolutePath() });
		// Standard output and error are drained on separate threads so that a full pipe buffer
		// cannot block javadoc before waitFor returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream input = null;
				StringBuffer buffer = new StringBuffer();
				try {
					input = process.getInputStream();
					byte[] bytes = new byte[2048];
					int length = -1;
					while ((length = input.read(bytes)) != -1) {
						// javadoc's standard output is decoded as GBK, while the error stream
						// below uses the platform default charset.
						buffer.append(new String(bytes, 0, length, "GBK"));
					}
					log.info(buffer.toString());
				} catch (IOException ioe) {
				} finally {
					try {
						input.close();
					} catch (IOException ioe) {
					}
				}
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream input = null;
				try {
					StringBuffer errorBuffer = new StringBuffer();
					input = process.getErrorStream();
					byte[] bytes = new byte[2048];
					int length = -1;
					while ((length = input.read(bytes)) != -1) {
						errorBuffer.append(new String(bytes, 0, length));
					}
					if (errorBuffer.length() > 0) {
						// javadoc errors only reach the debug log; the exit code is not inspected,
						// so the doc jar is built from whatever output exists.
						log.debug(String.format("打包方案扩展包的JavaDoc时出现错误：%s", errorBuffer.toString()));
					}
				} catch (IOException ioe) {
				} finally {
					try {
						input.close();
					} catch (IOException ioe) {
					}
				}
			}
		}).start();
		process.waitFor();
		// The argument file can only be removed after the process has finished reading it.
		argFile.delete();
		// 打包生成后的文档
		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		// manifest属性值
		mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// 生成文档jar包
		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(docJarFile), manifest)) {
			Collection<File> files = FileUtils.listFiles(docs, null, true);
			for (File file : files) {
				// Entry names are the paths relative to the temporary doc folder, with '/' as
				// separator.
				JarEntry jarEntry = new JarEntry(file.getAbsolutePath().substring(docs.getAbsolutePath().length() + 1).replace(File.separatorChar, '/'));
				jarEntry.setMethod(JarOutputStream.DEFLATED);
				jarEntry.setTime(file.lastModified());
				jarOutputStream.putNextEntry(jarEntry);

				byte[] readBuffer = new byte[4096];
				int bytesIn;
				try (InputStream inputStream = new FileInputStream(file)) {
					while ((bytesIn = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
						jarOutputStream.write(readBuffer, 0, bytesIn);
					}
				}
			}
		}
		// 删除文档文件
		try {
			// Cleanup errors are ignored so that a leftover temp folder never fails an otherwise
			// finished pack.
			FileUtils.deleteDirectory(docs);
		} catch (Exception e) {
		}
		try {
			argFile.delete();
		} catch (Exception e) {
		}
	}

	// 参数文件中的路径以双引号括起，其中的反斜杠写为两个
	private static String quote(String path) {
		// For example C:\a b becomes "C:\\a b" with the surrounding double quotes.
		return "\"" + path.replace("\\", "\\\\") + "\"";
	}

	private boolean isPack(String relativePath, String solutionName, String solutionPluginName) {
		// A blank relative path is the only case excluded; every other file or folder is packed.
		if (StringHelper.isBlank(relativePath)) {
			return false;
		}
		return true;
	}
}
