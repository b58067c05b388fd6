/*
 * Provides the desktop base for file storage: it picks the root, application and cache folders,
 * lists filesystem roots as storage, and copies bundled assets under "app/assets/" into a target
 * folder. getRootDirectory prefers a process parameter and otherwise falls back to the subclass's
 * platform root; the application and cache folders are built on top of it. Asset copying branches
 * on whether the app runs from jars. If it does, the code opens the running jar, or a sibling jar
 * holding the asset, and streams out the entries. If it does not, it resolves the asset on disk
 * and copies it recursively.
 */
package com.fm.desktop.common.wrappers.base;

import com.fm.core.BuildConfigHelper;
import com.fm.core.FileList;
import com.fm.core.interfaces.IFileStorage;
import com.fm.desktop.common.helpers.ProcessParamsHelper;
import com.fm.desktop.common.helpers.ResourceHelper;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.utils.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@SuppressWarnings("JavaDoc")
public abstract class AbstractIFileStorage implements IFileStorage {

	private static final String TAG = AbstractIFileStorage.class.getSimpleName();

	/**
	 * Returns null when a root path parameter is given but that folder neither exists nor can be
	 * created; callers such as selectCacheDirectory must handle null.
	 */
	public File getRootDirectory(){
		File result = null;
		String rootDirPath = ProcessParamsHelper.getRootDirParam();
		if( rootDirPath != null ){
			File root = new File( rootDirPath );
			if( root.exists() || root.mkdirs() ) {
				result = root;
			}
		} else {
			result = getPlatformRootDirectory();
		}
		return result;
	}

	@Override
	public File getApplicationFolder() {
		// The folder name is the brand name lowercased, so a brand "Foo" gives "<root>/foo"; the
		// mkdirs result is ignored, and the folder is returned even if creation failed.
		File f = new File( getRootDirectory(), BuildConfigHelper.getInstance().getBrandName().toLowerCase() );
		f.mkdirs();
		return f;
	}

	protected FilesUtilsAll getFilesUtilsAll() {
		return FilesUtilsAll.getInstance();
	}

	protected abstract File getPlatformRootDirectory();


	public File selectCacheDirectory() {
		File cacheDir;
		String cacheDirPath = ProcessParamsHelper.getCacheDirParam();
		if( cacheDirPath != null ) {
			cacheDir = new File( cacheDirPath );
		}else{
			cacheDir = getRootDirectory();
		}
		// Fails fast here rather than handing back a null or unusable folder, covering both a null
		// root and a path that cannot be created.
		if( cacheDir == null || ( !cacheDir.exists() && !cacheDir.mkdirs() ) )
			throw new RuntimeException( "selectCacheDirectory(): no valid cache directory found" );
		return cacheDir;
	}

	/**
	 * External and internal dirs are the same list here: every filesystem root, such as "C:\" and
	 * "D:\" on Windows or "/" on Unix.
	 */
	public FileList getExternalDirs(){
		return getInternalDirs();
	}

	public FileList getInternalDirs(){
		FileList files = new FileList();
		Collections.addAll( files, File.listRoots() );
		return files;
	}

	public boolean mountStorage( File folder, boolean rootAccess ){
		folder.mkdirs();
		return folder.exists();
	}

	@Override
	public void copyFilesFromAssets(IAppLogger appLogger, String assetPath, File targetFolder
	) throws Throwable {
		ResourceHelper resourceHelper = ResourceHelper.getInstance();
		boolean workInJarFiles = resourceHelper.isWorkInJarFiles();
		if( workInJarFiles ){
			copyFilesFromJarAssets(appLogger, assetPath, targetFolder);
		}else{
			copyFilesFromFileAssets(assetPath, targetFolder);
		}
	}

	private void copyFilesFromFileAssets(
			String assetPath, File targetFolder
	) throws Throwable {
		String resPathShort = "app/assets/" + assetPath;
		ResourceHelper resourceHelper = ResourceHelper.getInstance();
		URL url = resourceHelper.getFileFromDiskOrResources(resPathShort);
		// The resource URL must be a file: URL; toURI turns escapes such as %20 back into spaces
		// before the File is built.
		File assetFile =  new File(url.toURI());

		if (assetFile == null || !assetFile.exists())
			throw new RuntimeException (String.format("copyFilesFromFileAssets(): asset not found {%s}", assetPath));

		copyFileAssetFiles (assetFile, targetFolder);
	}

	/**
	 * Mirrors the asset tree: a directory asset becomes a same-named subfolder of targetFolder,
	 * and its children are copied into it recursively; any failure is rethrown unchecked.
	 */
	private static void copyFileAssetFiles(File assetFile, File targetFolder) {
		try {
			if (!assetFile.isDirectory()) {
				// copy the file
				FileUtils.copyFile(getAppLogger(), assetFile, new File(targetFolder, assetFile.getName()));
			} else {
				File dir = new File(targetFolder, assetFile.getName()); // the directory file to be created
				dir.mkdirs();
				File[] files = assetFile.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						copyFileAssetFiles (files[i], dir);
					}
				}
			}
		} catch (Throwable e) {
			throw new RuntimeException (e);
		}
	}

	protected static IAppLogger getAppLogger() {
		return Provider.getAppLogger();
	}

	private void copyFilesFromJarAssets(IAppLogger appLogger, String assetPath, File targetFolder){
		List<Closeable> closeablesToRelease = new ArrayList<>();
		try{
			String assetFullPath = "app/assets/" + assetPath;

			// The code source location is a URL path, so it is decoded to turn escapes such as %20
			// into real characters before opening it as a local jar. A plus sign stays a plus.
			String mainJarPath = getClass().getProtectionDomain().getCodeSource().getLocation().getFile();
			// Raw spaces are escaped first because the URI constructor rejects an unescaped space
			// and would throw.
			mainJarPath = mainJarPath.replaceAll("\\u0020", "%20");
			mainJarPath = new URI(mainJarPath).getPath();
			File mainJarFile = new File(mainJarPath);
			File jarDirectory = mainJarFile.getParentFile();
			JarFile mainJar = new JarFile(mainJarFile);
			// Every opened jar is recorded here so the finally block can close it, including jars
			// scanned without a match.
			closeablesToRelease.add(mainJar);

			JarEntry assetEntry = mainJar.getJarEntry(assetFullPath);

			JarFile jarFileWithResource = mainJar;

			// When the running jar lacks the asset, the other .jar files in the same folder are
			// searched in listing order, and the first that contains the entry wins.
			if( assetEntry == null ){
				File[] jarFiles = jarDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
				if( jarFiles != null ){
					for( File jarFile: jarFiles ){
						if( !jarFile.equals(mainJarFile) ){
							JarFile notMainJarFile = new JarFile(jarFile);
							closeablesToRelease.add(notMainJarFile);
							assetEntry = notMainJarFile.getJarEntry(assetFullPath);
							if( assetEntry != null ){
								jarFileWithResource = notMainJarFile;
								break;
							}
						}
					}
				}
			}

			if (assetEntry == null)
				throw new RuntimeException (String.format("copyFilesFromJarAssets(): asset not found {%s}", assetFullPath));

			copyJarAssetFiles (jarFileWithResource, assetEntry, targetFolder);

		}catch (Throwable ex ){
			throw new RuntimeException(ex );
		}finally {
			// Closing happens only after copyJarAssetFiles has read all entries, since a JarFile's
			// streams are unusable once it is closed.
			getFilesUtilsAll().safeCloseCloseableCollection(closeablesToRelease );
		}
	}

	private void copyJarAssetFiles(JarFile jar, JarEntry asset, File targetFolder) {

		if (asset.isDirectory()) {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// Directory entry names end in '/', so this prefix matches every file nested at
				// any depth under it. Each match lands directly in targetFolder, because
				// copyJarAssetFile keeps only the last name segment: "app/assets/fonts/a/b.ttf"
				// under "app/assets/fonts/" becomes targetFolder/b.ttf.
				if (entry.getName().startsWith(asset.getName()) && !entry.isDirectory()) {
					copyJarAssetFile(jar, entry, targetFolder);
				}
			}
		}
		else {
			copyJarAssetFile (jar, asset, targetFolder);
		}
	}

	private void copyJarAssetFile(JarFile jar, JarEntry asset, File targetFolder) {
		try{
			// Keeps only the last path segment, so "app/assets/x/y.txt" becomes "y.txt";
			// separators are normalized first so lastIndexOf works on Windows too.
			String assetFileName = asset.getName().replace('/', File.separatorChar);
			if( assetFileName.lastIndexOf(File.separator) != -1 ){
				assetFileName = assetFileName.substring( assetFileName.lastIndexOf( File.separator ) + 1 );
			}
			String newFileName = targetFolder.getAbsolutePath() + File.separator + assetFileName;

			if (!targetFolder.exists()) {
				targetFolder.mkdirs();
			}

			// An existing file of the same name is overwritten; both streams are closed by
			// try-with-resources even if the copy throws.
			try (InputStream in = jar.getInputStream(asset); OutputStream out = new FileOutputStream(newFileName)) {
				FileUtils.streamCopy(in, out);
			}
		}catch (IOException e) {
			throw new RuntimeException (e);
		}
	}

	/**
	 * Reports whether the asset exists, checking the classpath folder or the running jar. Only the
	 * running jar is searched, not sibling jars. Any error is logged and yields false, so it never
	 * throws.
	 */
	public boolean isPresentFileInAssetsAsSafe(IAppLogger appLogger, String assetPath){
		boolean result = false;
		try{
			new Exception("need to review this func !!!");

			if( !ResourceHelper.getInstance().isWorkInJarFiles() ){

				URL url = getClass().getClassLoader().getResource( "app/assets/" + assetPath );
				File asset = (url == null) ? null : new File(url.toURI());
				if( asset != null && asset.exists() ){
					result = true;
				}

			}else{

				String assetFullPath = "app/assets/" + assetPath;

				getAppLogger().info(TAG,
						getClass().getProtectionDomain().getCodeSource().getLocation().getFile());

				URI uri = new URI(getClass()
						.getProtectionDomain()
						.getCodeSource()
						.getLocation()
						.getFile()
						.replaceAll("\\u0020", "%20"));

				try (JarFile jar = new JarFile(new File(uri.getPath()))) {
					JarEntry asset = jar.getJarEntry(assetFullPath);

					if( asset != null ){
						result = true;
					}
				}

			}

		}catch (Throwable ex ){
			appLogger.logError(TAG, "", ex );
		}

		return result;

	}

}
