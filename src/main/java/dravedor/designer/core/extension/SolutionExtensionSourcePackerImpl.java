/*
 * Packs a solution extension into a target directory as three jars (compiled classes, sources, and
 * generated javadoc), then copies the extension's lib directory beside them if it exists. The
 * steps run in a fixed order: classes, sources, docs, lib. Any exception stops the remaining steps
 * and is rethrown as a WARN-level ERPException that names the solution. Each jar is written the
 * same way: walk a directory, turn each file's path relative to that directory into a
 * '/'-separated entry name, and stream the bytes through a 4 KB buffer. The javadoc step runs an
 * external javadoc executable through an argument file, then jars that tool's output directory.
 */
package dravedor.designer.core.extension;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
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
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class SolutionExtensionSourcePackerImpl implements SolutionExtensionSourcePacker {

	private static Logger log = Logger.getLogger(SolutionExtensionSourcePackerImpl.class);

	/**
	 * mkdirs creates any missing parents, so every later step can write straight into targetPath.
	 */
	@Override
	public void packSolutionExtensionSource(String solutionName, File targetPath) {
		try {
			if (!targetPath.exists()) {
				targetPath.mkdirs();
			}
			
			log.debug("pack class");
			packClass(solutionName, targetPath);
			
			log.debug("pack source");
			packSource(solutionName, targetPath);

			log.debug("pack doc");
			packDoc(solutionName, targetPath);
			
			log.debug("pack lib");
			SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
			File solutionExtensionLibDir = solutionExtensionLocator.getSolutionExtensionLibDir(solutionName);
			if (solutionExtensionLibDir.exists()) {
				FileUtils.copyDirectoryToDirectory(solutionExtensionLibDir, targetPath);
			}
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.WARN, String.format("打包方案扩展包源码时出现错误：%s", solutionName), e);
		}
	}
	
	private void packClass(String solutionName, File targetPath) throws IOException {
		// Produces "<solution>.ext.jar". The classes directory's tree is mirrored inside it, with
		// both file and directory entries.
		File classJarFile = new File(targetPath, solutionName + ".ext.jar");
		classJarFile.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// A sealed manifest makes every package in this jar sealed, so classes of the same package
		// cannot be loaded from another jar.
		mainAttributes.put(Attributes.Name.SEALED, "true");
		mainAttributes.put(new Attributes.Name("Framework-Version"), FrameworkVersion.getInstance().getVersion());
		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(classJarFile), manifest)) {
			SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
			File classesDir = solutionExtensionLocator.getSolutionExtensionClassesDir(solutionName);
			Collection<File> files = FileUtils.listFilesAndDirs(classesDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			// The root directory has to go: its own path is shorter than the root prefix plus one,
			// so the substring below would throw for it.
			files.remove(classesDir);
			for (File file : files) {
				// The root prefix and one separator are cut off. For example, classes dir
				// C:\x\classes and file C:\x\classes\a\B.class give a\B.class, which becomes the
				// entry a/B.class.
				String relativePath = file.getAbsolutePath().substring(classesDir.getAbsolutePath().length() + 1);
				// isPack rejects only blank relative paths and keeps every other entry.
				if (isPack(relativePath, solutionName)) {
					if (file.isFile()) {
						JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
						jarEntry.setMethod(ZipEntry.DEFLATED);
						jarEntry.setTime(file.lastModified());
						jarOutputStream.putNextEntry(jarEntry);
						byte[] buffer = new byte[4096];
						try (InputStream inputStream = new FileInputStream(file)) {
							int readLength = 0;
							while ((readLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
								jarOutputStream.write(buffer, 0, readLength);
							}
						}
					} else {
						// A trailing '/' marks a directory entry. A STORED entry must have its
						// size and CRC set before putNextEntry, or the zip stream rejects it; an
						// empty entry uses 0 for both.
						JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/') + "/");
						jarEntry.setMethod(ZipEntry.STORED);
						jarEntry.setSize(0);
						jarEntry.setCrc(0);
						jarEntry.setTime(file.lastModified());
						jarOutputStream.putNextEntry(jarEntry);
					}
				}
			}
		}
	}
	
	private void packSource(String solutionName, File targetPath) throws IOException {
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);
		SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionDefinitionManager.getSolutionExtension(solutionName);
		
		// Produces "<solution>-source.ext.jar". listFiles here returns only regular files, so
		// nested folders appear only as parts of entry names.
		File sourceJarFile = new File(targetPath, String.format("%s-source%s", solutionName, ".ext.jar"));
		sourceJarFile.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mainAttributes.put(Attributes.Name.SEALED, "true");
		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(sourceJarFile), manifest)) {
			SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
			File extensionSourceDir = solutionExtensionLocator.getSolutionExtensionSourceRootDir(solutionName);
			Collection<File> files = FileUtils.listFiles(extensionSourceDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			for (File file : files) {
				String relativePath = file.getAbsolutePath().substring(extensionSourceDir.getAbsolutePath().length() + 1);
				// The solution name comes from the extension's definition, which
				// getSolutionExtension must supply for this name.
				if (isPack(relativePath, solutionExtensionDefinition.getSolutionDefinition().getSolutionName())) {
					if (file.isFile()) {
						JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
						jarEntry.setMethod(ZipEntry.DEFLATED);
						jarEntry.setTime(file.lastModified());
						jarOutputStream.putNextEntry(jarEntry);
						byte[] buffer = new byte[4096];
						try (InputStream inputStream = new FileInputStream(file)) {
							int readLength = 0;
							while ((readLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
								jarOutputStream.write(buffer, 0, readLength);
							}
						}
					} else {
						JarEntry jarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/') + "/");
						jarEntry.setMethod(ZipEntry.STORED);
						jarEntry.setSize(0);
						jarEntry.setCrc(0);
						jarEntry.setTime(file.lastModified());
						jarOutputStream.putNextEntry(jarEntry);
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void packDoc(String solutionName, File targetPath) throws Exception {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		String layer = layerDefinationManager.getCurrentLayer().getLayerName();
		File docJarFile = new File(targetPath, String.format("%s-javadoc%s", solutionName, ".ext.jar"));
		// A random UUID folder under the temp directory gives javadoc a fresh output directory.
		// The whole folder is deleted once its contents are jarred.
		File docs = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		File argFile = File.createTempFile("javadoc-arguments", ".tmp");
		
		//生成javadoc的参数文件
		List<String> args = new ArrayList<>();
		args.add(String.format("-d %s", quote(docs.getAbsolutePath())));
		SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
		File extensionSourceRootDir = solutionExtensionLocator.getSolutionExtensionSourceRootDir(solutionName);
		args.add(String.format("-sourcepath %s", quote(extensionSourceRootDir.getAbsolutePath())));
		// The flag and its value go in as separate tokens; the value is appended after all
		// classpath entries are gathered.
		args.add("-classpath");
		//处理classpath
		Collection<File> classpaths = FileUtils
				.listFiles(new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "lib"), new String[] { "jar" }, true);
		classpaths.add(solutionExtensionLocator.getSolutionExtensionClassesDir(solutionName));
		classpaths.addAll(FileUtils.listFiles(
				new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "framework"),
				new String[] { "jar" }, false));
		classpaths.addAll(FileUtils.listFiles(
				new File(ObjectContainer.getInstance(DravedorEnvironment.class).getLibDir(), "tomcat"),
				new String[] { "jar" }, false));
		// Walks from the current layer down through each lower layer, adding every non-app/plg/ext
		// layer's lib jars. The loop ends when getLayer returns null or the sentinel lower-layer
		// name is reached.
		for (LayerDefination layerDefination = layerDefinationManager.getLayer(layer); layerDefination != null; layerDefination = layerDefinationManager
				.getLayer(layerDefination.getLowerLayer())) {
			if (!layerDefination.getLayerName().equals("app")
					&& !layerDefination.getLayerName().equals("plg")
					&& !layerDefination.getLayerName().equals("ext")) {
				classpaths.addAll(FileUtils.listFiles(ObjectContainer.getInstance(LayerLocator.class)
						.getLayerLibDir(layerDefination.getLayerName()),
						new String[] { "jar" }, true));
			}
			// Breaking here means the sentinel name is never passed to getLayer.
			if ("Dravedor_ERP_No_More_Layer".equals(layerDefination.getLowerLayer())) {
				break;
			}
		}
		StringBuffer classpathBuffer = new StringBuffer();
		Iterator<File> iterator = classpaths.iterator();
		while (iterator.hasNext()) {
			// Each path gets a leading separator, and the first character is cut off below. For
			// example, [a.jar, b.jar] on Windows gives ";a.jar;b.jar", which becomes
			// "a.jar;b.jar". An empty collection gives an empty quoted string.
			classpathBuffer.append(File.pathSeparatorChar).append(iterator.next().getAbsolutePath());
		}
		
		args.add(quote(classpathBuffer.length() > 0 ? classpathBuffer.substring(1) : ""));
		args.add("-protected");
		args.add("-source 1.7");
		args.add("-encoding UTF-8");
		args.add("-docencoding UTF-8");
		args.add(String.format("-doctitle '%s API'", layer));
		args.add(String.format("-windowtitle '%s API'", layer));
		args.add("-use");
		args.add("-version");
		args.add("-author");
		args.add("-splitindex");
		// A false file filter with a true directory filter yields only directories, including the
		// root itself.
		Collection<File> sourceDirs = FileUtils.listFilesAndDirs(extensionSourceRootDir, FalseFileFilter.FALSE, TrueFileFilter.TRUE);
		Iterator<File> sourceDirIterator = sourceDirs.iterator();
		while (sourceDirIterator.hasNext()) {
			File file = sourceDirIterator.next();
			// Only directories that directly hold .java files become package arguments. For
			// example, com\acme\x becomes com.acme.x.
			if (!FileUtils.listFiles(file, new String[]{"java"}, false).isEmpty()) {
				String relativePath = file.getAbsolutePath().substring(extensionSourceRootDir.getAbsolutePath().length() + 1);
				if (this.isPack(relativePath, solutionName)) {
					args.add(relativePath.replace(File.separatorChar, '.'));
				}
			}
		}
		
		//将参数写入临时文件。参数文件采用UTF8格式，参数之间以空格分隔。
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(argFile), "UTF-8"))) {
			// Arguments are written space-separated and UTF-8 encoded into one file. The tool then
			// gets a single "@file" argument, so a long classpath stays out of the command line.
			for (int i = 0; i < args.size(); i++) {
				String curr = args.get(i);
				writer.write(curr);
				writer.write(' ');
			}
		}
		
		//执行javadoc命令
		Process process = Runtime.getRuntime().exec(new String[] {
				new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Java/jdk/bin/javadoc.exe").getAbsolutePath(), "@" + argFile.getAbsolutePath() });
		// The stdout and stderr pipes are each drained on their own thread, so javadoc cannot
		// stall on a full pipe before waitFor returns. Stdout is decoded as GBK and logged at info
		// level.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				InputStream input = null;
				StringBuffer outputBuffer = new StringBuffer();
				try {
					input = process.getInputStream();
					byte[] buffer = new byte[2048];
					int length = -1;
					while ((length = input.read(buffer)) != -1) {
						outputBuffer.append(new String(buffer, 0, length, "GBK"));
					}
					log.info(outputBuffer.toString());
				} catch (IOException e) {
					//不做处理
				} finally {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}).start();
		// Stderr is decoded with the platform charset and logged at debug level, and only if
		// something was written.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				InputStream input = null;
				try {
					StringBuffer errorBuffer = new StringBuffer();
					input = process.getErrorStream();
					byte[] buffer = new byte[2048];
					int length = -1;
					while ((length = input.read(buffer)) != -1) {
						errorBuffer.append(new String(buffer, 0, length));
					}
					if (errorBuffer.length() > 0) {
						log.debug(String.format("打包方案扩展包的JavaDoc时出现错误：%s", errorBuffer.toString()));
					}
				} catch (IOException e) {
					//不做处理
				} finally {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}).start();
		// Blocks until javadoc exits. The exit code is not read, so the doc jar holds whatever the
		// tool wrote into the docs directory.
		process.waitFor();
		//删除无用的参数文件
		argFile.delete();
		
		//将生成的文件压缩
		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(docJarFile), manifest)) {
			// A null extension array means every file at any depth. Entry names are relative to
			// the docs folder.
			Collection<File> files = FileUtils.listFiles(docs, null, true);
			for (File file : files) {
				JarEntry jarEntry = new JarEntry(file.getAbsolutePath().substring(docs.getAbsolutePath().length() + 1).replace(File.separatorChar, '/'));
				jarEntry.setMethod(ZipEntry.DEFLATED);
				jarEntry.setTime(file.lastModified());
				jarOutputStream.putNextEntry(jarEntry);
				byte[] buffer = new byte[4096];
				try (InputStream inputStream = new FileInputStream(file)) {
					int readLength = 0;
					while ((readLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
						jarOutputStream.write(buffer, 0, readLength);
					}
				}
			}
		}
		
		// Cleanup failures are ignored, so a leftover temp folder never fails the packing.
		try {
			FileUtils.deleteDirectory(docs);
		} catch (Exception e) {
			//不做处理
		}
		try {
			argFile.delete();
		} catch (Exception e) {
			//不做处理
		}
	}

	//参数文件中的路径以双引号括起，其中的反斜杠写为两个
	private static String quote(String path) {
		return "\"" + path.replace("\\", "\\\\") + "\"";
	}

	private boolean isPack(String relativePath, String solutionName) {
		if (StringHelper.isBlank(relativePath)) {
			return false;
		}
		
		return true;
	}
	
}
