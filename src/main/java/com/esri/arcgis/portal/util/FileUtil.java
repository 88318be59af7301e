package com.esri.arcgis.portal.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class FileUtil {

	/**
	 * Upper bound for each transferTo call in copyFile: 1024 * 1024 * 64 = 67,108,864 bytes.
	 */
	private static final long _64M_ = 1024 * 1024 * 64;
	
	/**
	 * Because the loop tests attempts <= MAX_RENAME_ATTEMPTS, a rename is tried up to 6 times,
	 * about 1 second apart.
	 */
	private final static int MAX_RENAME_ATTEMPTS = 5;
	
	/**
	 * Renames a file or directory.
	 * @param oldName File/path to be renamed.
	 * @param newName Name to rename oldName to.
	 */
    public static void renameTo(String oldName, String newName) {
    	Args.checkForNull("oldName", oldName);
    	Args.checkForNull("newName", newName);
    	File oldFile = new File(oldName);
    	if ( oldFile.exists() ) {
    		File newFile = new File(newName);
    		// An existing target is removed first, since File.renameTo may fail when the
    		// destination exists. A plain delete handles files and empty directories, and
    		// deleteDir handles the rest.
    		if ( newFile.exists() ) {
    			if ( !newFile.delete() ) {
        			if ( !deleteDir(newName) ) {
        				throw new RuntimeException("Path '" + newFile.getAbsolutePath() + "' already exists.");
        			}
    			}
    		}
    		int attempts = 0;
    		boolean renameSuccess = false;
    		// Retries to ride out brief failures. Interrupts during the 1 second wait are ignored.
    		while ( attempts <= MAX_RENAME_ATTEMPTS && !(renameSuccess = oldFile.renameTo(newFile)) ) {
    			attempts++;
    			try { Thread.sleep(1000); } catch (InterruptedException e) {  }
    		}
    		if ( !renameSuccess ) {
        		throw new RuntimeException("Failed to rename path.");
    		}
    	}
    	else {
    		throw new RuntimeException("Could not find path.");
    	}
    }
	
	/**
	 * Reads a file as a string.
	 * 
	 * @param pathToFile
	 * @return Contents of the file.
	 * @throws Exception
	 */
	public static String readFileAsString(String pathToFile) throws Exception {
		FileInputStream fIn = null;
		BufferedReader bufferedReader = null;
		try {
			fIn = new FileInputStream(pathToFile);
			// Decodes as UTF-8 whatever the platform default, 1024 chars at a time. A missing file
			// throws FileNotFoundException.
			bufferedReader = new BufferedReader(new InputStreamReader(fIn, Charset.forName("UTF-8")));
			StringBuilder strBuilder = new StringBuilder();
			char[] buffer = new char[1024];
			int read = 0;
			while ( (read = bufferedReader.read(buffer, 0, 1024)) != -1 ) {
				strBuilder.append(buffer, 0, read);
			}
			return strBuilder.toString();
		}
		finally {
			// Close failures are swallowed so they never replace the read result or the original
			// exception.
			try { if ( fIn != null ) { fIn.close(); } } catch (Exception e) {  }
			try { if ( bufferedReader != null ) { bufferedReader.close(); } } catch (Exception e) {  }
		}
	}
	
	
	/**
	 * Reads a file as binary data.
	 * 
	 * @param pathToFile
	 * @return the file as bytes.
	 * @throws Exception
	 */
	public static byte[] readFileAsBytes(String pathToFile) throws Exception {
		FileInputStream inStream = null;
		try {
			File file = new File(pathToFile);
			// The buffer is sized from the file length at call time and cast to int, so the file
			// must fit in a single array, under 2 GiB.
			int length = (int)file.length();
			byte[] ba = new byte[length];
			inStream = new FileInputStream(pathToFile);
			inStream.read(ba, 0, length);
			return ba;
		}
		finally {
			try { inStream.close(); } catch (Exception e) {  }
		}
	}
	
	
	/**
	 * Writes a binary file.
	 * 
	 * @param pathToFile
	 * @param data
	 * @param bOverwrite
	 * @throws Exception
	 */
	public static void writeBytesToFile(String pathToFile, byte[] data, boolean bOverwrite) throws Exception {
		File file = new File(pathToFile);
		// Without bOverwrite an existing file is an error. With it, FileOutputStream truncates the
		// old content.
		if ( !bOverwrite && file.exists() ) {
			throw new Exception("File already exists.");
		}
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
			outStream.write(data);
		}
		finally {
			try { outStream.close(); } catch (Exception e) {  }
		}
	}

	/**
	 * Writes text to a file.
	 * 
	 * @param pathToFile
	 * @param data
	 * @param bOverwrite
	 * @throws Exception
	 */
	public static void writeStringToFile(String pathToFile, String data, boolean bOverwrite) throws Exception {
		File file = new File(pathToFile);
		if ( !bOverwrite && file.exists() ) {
			throw new Exception("File already exists.");
		}
		FileOutputStream fOut = null;
		BufferedWriter bufferedWriter = null;
		try {
			fOut = new FileOutputStream(file);
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(fOut, Charset.forName("UTF-8")));
			bufferedWriter.write(data);
			// Must flush here: the finally block closes fOut before bufferedWriter, so unflushed
			// text would not reach the file.
			bufferedWriter.flush();
		}
		finally {
			try { fOut.close();  bufferedWriter.close(); } catch (Exception e) {  }
		}
	}
	
	
	/**
	 * Appends text to a file.
	 * 
	 * @param pathToFile
	 * @param data
	 * @throws Exception
	 */
	public static void appendStringToFile(String pathToFile, String data) throws Exception {
		File file = new File(pathToFile);
		if ( !file.exists() ) {
			file.createNewFile();
		}
		FileOutputStream fOut = null;
		BufferedWriter bufferedWriter = null;
		try {
			// true opens in append mode. The file was created just above if it was missing.
			fOut = new FileOutputStream(file, true);
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(fOut, Charset.forName("UTF-8")));
			bufferedWriter.write(data);
			bufferedWriter.flush();
		}
		finally {
			try { fOut.close();  bufferedWriter.close(); } catch (Exception e) {  }
		}
	}
	
	
	/**
	 * Retrieves a resource file in a class loader independent manner.
	 * 
	 * @param c
	 * @param resource
	 * @return
	 */
	public static InputStream getFileResourceAsStream(Class c, String resource) {
		// Lookup order is the class's loader, or the system loader when c is null or has no
		// loader. Then the thread context loader, then Class.getResourceAsStream, which resolves
		// names without a leading '/' relative to c's package. Returns null if none finds it.
		InputStream inStream = null;
		if ( c != null && c.getClassLoader() != null ) {
			inStream = c.getClassLoader().getResourceAsStream(resource);
		}
		else {
			inStream = ClassLoader.getSystemClassLoader().getResourceAsStream(resource);
		}
		if ( inStream == null && Thread.currentThread().getContextClassLoader() != null ) {
			inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
		}
		if ( inStream == null && c != null ) {
			inStream = c.getResourceAsStream(resource);
		}
		
		return inStream;
	}
	

	/**
	 * Recursively copies a file or directory to another directory.
	 * Existing files are overwritten only if overwrite is true.
	 * 
	 * @param srcPath
	 * @param destPath
	 * @param overwrite
	 * @throws Exception
	 */
	public static void copyDir(String srcPath, String destPath, boolean overwrite) throws Exception {
		File srcDir = new File(srcPath);
		
		// Ensure source path exists
		if ( !srcDir.exists() ) {
			throw new Exception("Source path does not exist.");
		}

		File destDir = new File(destPath);
		
		// With overwrite, an existing destination directory is merged into and files inside it are
		// replaced. Without it, any existing destination is an error.
		if ( srcDir.isDirectory() ) {
			if ( destDir.exists() ) {
				if ( !overwrite ) {
					throw new Exception("Destination path already exists.");
				}
			}
			else if ( !destDir.mkdirs() ) {
				throw new Exception("Failed to create destination directory.");
			}
			String[] files = srcDir.list();
			String dest = "";
			String src = "";
			for (String file : files) {
				dest = destDir.getAbsolutePath() + File.separator + file;
				src = srcDir.getAbsolutePath() + File.separator + file;
				// Skips a child whose target lies inside itself, compared ignoring case, so
				// copying a directory into its own subtree does not recurse forever. Example: src
				// /a, dest /a/b. Child b maps /a/b to /a/b/b and is skipped.
				if ( !dest.toUpperCase().startsWith(src.toUpperCase()) ) {
					copyDir(src, dest, overwrite);
				}
			}
		}
		else {
			copyFile(srcPath, destPath, overwrite);
		}
	}

	/**
	 * Recursively copies a file or directory to another directory.
	 * If the destination exists no action is performed.
	 * 
	 * @param srcPath
	 * @param destPath
	 * @throws Exception
	 */
	public static void copyDir(String srcPath, String destPath) throws Exception {
		File srcDir = new File(srcPath);
		
		// Ensure source path exists
		if ( !srcDir.exists() ) {
			throw new Exception("Source path does not exist.");
		}

		File destDir = new File(destPath);
		
		if ( srcDir.isDirectory() ) {
			// Unlike the overload above, an existing destination directory means nothing inside it
			// is copied, and no error is raised.
			if ( !destDir.exists() ) {
				if ( !destDir.mkdirs() ) {
					throw new Exception("Failed to create destination directory.");
				}
				String[] files = srcDir.list();
				String dest = "";
				String src = "";
				for (String file : files) {
					dest = destDir.getAbsolutePath() + File.separator + file;
					src = srcDir.getAbsolutePath() + File.separator + file;
					if ( !dest.toUpperCase().startsWith(src.toUpperCase()) ) {
						copyDir(src, dest);
					}
				}
			}
		}
		else {
			// A lone file still goes through copyFile without overwrite, so an existing target
			// file throws.
			copyFile(srcPath, destPath, false);
		}
	}

	/**
	 * Copies a file to another file or into a directory.
	 * An existing destination file is overwritten only if bOverwrite is true.
	 * 
	 * @param srcFilePath
	 * @param destFilePath
	 * @param bOverwrite
	 * @throws Exception
	 */
	public static void copyFile(String srcFilePath, String destFilePath, boolean bOverwrite) throws Exception {
		File source = new File(srcFilePath);
		
		// Ensure source path exists.
		if ( !source.exists() || !source.isFile() ) {
			throw new Exception("Source file does not exist or is not a file. File path = " + srcFilePath);
		}
		File target = new File(destFilePath);
		if ( target.exists() ) {
			if ( target.isFile() && !bOverwrite ) {
				// Ensure destination file does not exist.
				throw new Exception("Destination path already exists.");
			}
			else if ( target.isDirectory() ){
				// A directory target receives the file under the source's own name: copying
				// /x/a.txt to /out writes /out/a.txt.
				destFilePath += File.separator + source.getName();
				target = new File(destFilePath);
				if ( target.exists() && !bOverwrite ) {
					// Ensure destination file does not exist.
					throw new Exception("Source path already exists.");
				}
			}
		}
		
		try (FileChannel sourceChannel = new FileInputStream(source).getChannel();
				FileChannel targetChannel = new FileOutputStream(target).getChannel()) {
			long position = 0;
			// transferTo may move fewer bytes than asked, so loop until position reaches the size. A
			// 150 MiB file takes at least three calls: 64 + 64 + 22 MiB. An empty source still leaves
			// an empty target.
			for (final long size = sourceChannel.size(); position < size; ) {
				position += sourceChannel.transferTo(position, _64M_, targetChannel);
			}
		}
	}

	
	/**
	 * Copies the contents of an InputStream to an OutputStream.
	 * 
	 * @param inStream
	 * @param outStream
	 * @throws Exception
	 */
	public static void copy(InputStream inStream, OutputStream outStream) throws Exception {
		BufferedInputStream bufInStream = null;
		BufferedOutputStream bufOutStream = null;
		try {
			byte[] buffer = new byte[1024];
			bufInStream = new BufferedInputStream(inStream);
			bufOutStream = new BufferedOutputStream(outStream);
			
			int read = 0;
			while ( (read = bufInStream.read(buffer, 0, 1024)) != -1 ) {
				bufOutStream.write(buffer, 0, read);
			}
			bufOutStream.flush();
		}
		finally {
			// Closes the buffered wrappers and also the caller's own streams. Neither stream can
			// be used after this returns.
			if ( bufOutStream != null ) {
				bufOutStream.close();
			}
			if ( bufInStream != null ) {
				bufInStream.close();
			}
			if ( inStream != null ) {
				inStream.close();
			}
			if ( outStream != null ) {
				outStream.close();
			}
		}
	}
	
	/**
	 * Concatenate files into a single file.
	 * 
	 * @param outFile
	 * @param inFiles
	 * @throws Exception
	 */
	public static void concatenate(String outFile, String... inFiles) throws Exception {
		FileOutputStream fOut = null;
		FileInputStream fIn = null;
		byte[] buffer = new byte[1048576]; // 1 MB buffer size.
		try {
			// The output is created or truncated before inFiles is checked, so null inFiles leaves
			// an empty file.
			fOut = new FileOutputStream(outFile);
			if ( inFiles == null ) {
				return;
			}
			// Inputs are appended in argument order. A missing input throws after the earlier ones
			// are already written.
			for (String inFile : inFiles) {
				fIn = new FileInputStream(inFile);
				int read = 0;
				while ( (read = fIn.read(buffer)) != -1 ) {
					fOut.write(buffer, 0, read);
				}
				fIn.close();
			}
		}
		finally {
			if ( fOut != null ) { fOut.close(); }
			if ( fIn != null ) { fIn.close(); }
		}
	}
	
	/**
	 * Deletes a directory.
	 * @param dirPath
	 */
	public static boolean deleteDir(String dirPath) {
		File fileToDelete = new File(dirPath);

		// A missing path counts as deleted.
		if ( !fileToDelete.exists() ) {
			return true;
		}
		
		if ( fileToDelete.isDirectory() ) {
			boolean allFilesRemoved = true;
			String[] files = fileToDelete.list();
			for (String file : files) {
				String filePath = fileToDelete.getAbsolutePath() + File.separator + file;
				// deleteDir runs before the &&, so every child is attempted even after a failure.
				// The directory itself goes last, since only an empty directory can be removed.
				allFilesRemoved = deleteDir(filePath) && allFilesRemoved;
			}
			return allFilesRemoved && fileToDelete.delete();
		}
		else {
			return fileToDelete.delete();
		}
	}
	
	
	/**
	 * Deletes an array of files.
	 * 
	 * @param filesToDelete
	 */
	public static void deleteFiles(String[] filesToDelete) {
		// A null array or null entries are skipped. Failed deletes are ignored.
		if ( filesToDelete == null ) {
			return;
		}
		File f = null;
		for (String fileToDelete : filesToDelete) {
			if ( fileToDelete != null ) {
				f = new File(fileToDelete);
				if ( f != null ) {
					f.delete();
				}
			}
		}
	}
	
	/**
	 * Returns the size of a file or recursively the size of all files contained
	 * within a directory.
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static long getSize(String path) throws Exception {
		File file = new File(path);
		if ( file.isFile() ) {
			return file.length();
		}
		// A path that is neither file nor directory, including a missing one, adds 0.
		long size = 0;
		if ( file.isDirectory() ) {
			String[] files = file.list();
			for (String fileName : files) {
				String filePath = file.getAbsolutePath() + File.separator + fileName;
				size += getSize(filePath);
			}
		}
		
		return size;
	}
	
	/**
	 * Searches a directory (or file) for files that match a file filter.
	 * 
	 * @param file
	 * @param filter
	 * @return
	 */
	public static List<File> findFiles(File file, FileFilter filter) {
		// Recurses into subdirectories. Only files are tested against the filter and returned.
		ArrayList<File> files = new ArrayList<File>();
		if ( file.isFile() ) {
			if ( filter.accept(file) ) {
				files.add(file);
			}
			return files;
		}
		if ( file.isDirectory() ) {
			File[] filesInDir = file.listFiles();
			for (File f : filesInDir) {
				files.addAll(findFiles(f, filter));
			}
		}
		
		return files;
	}
	
	/**
	 * Searches a directory (or file) for files that match a file filter.
	 * 
	 * @param file
	 * @param filter
	 * @param includeDirectories
	 * @return
	 */
	public static List<File> findFiles(File file, FileFilter filter, boolean includeDirectories) {
		ArrayList<File> files = new ArrayList<File>();
		if ( file.isFile() ) {
			if ( filter.accept(file) ) {
				files.add(file);
			}
			return files;
		}
		if ( file.isDirectory() ) {
			File[] filesInDir = file.listFiles();
			for (File f : filesInDir) {
				// When includeDirectories is true every directory is added after its contents.
				files.addAll(findFiles(f, filter, includeDirectories));
			}
			if (includeDirectories)
			{
				files.add(file);
			}
		}
		
		return files;
	}
	
	/**
	 * Searches a directory (or file) for files whose names match a pattern
	 * containing a single '*' wildcard, ignoring case.
	 * 
	 * @param dir
	 * @param pattern
	 * @return
	 */
	public static List<File> findFiles(File dir, String pattern) {
		
		// The pattern must contain '*', or indexOf gives -1 and substring throws. Only the first
		// '*' is a wildcard. Example: "*.LOG" gives beforeStar "" and afterStar ".log", matching
		// app.log and B.Log.
		int star = pattern.indexOf("*");
		final String beforeStar = pattern.substring(0, star).toLowerCase();
		final String afterStar = pattern.substring(star+1).toLowerCase();
		
		return findFiles(dir, new FileFilter() {

			public boolean accept(File pathname) {
				String fileName=pathname.getName().toLowerCase();
				return (beforeStar.isEmpty() || fileName.startsWith(beforeStar)) && (afterStar.isEmpty() || fileName.endsWith(afterStar));
			}});
			
	}
		
	/**
	 * Tests whether or not a directory is writeable.
	 * 
	 * @param absDirPath
	 * @return true is directory is writeable.
	 */
	public static boolean canWrite(String absDirPath) {
		try {
			// A random UUID name keeps the probe from clashing with existing files.
			String tempFile = absDirPath + File.separator + UUID.randomUUID().toString() + ".dat";
			// Returns true even when createNewFile reports false. Only an exception yields false.
			if ( new File(tempFile).createNewFile() ) {
				new File(tempFile).delete();
			}
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Create a temporary directory.
	 * 
	 * @param prefix
	 * @return
	 * @throws IOException
	 */
	public static File createTempDirectory(String prefix) throws IOException {
	    final File temp;
	    // createTempFile reserves a unique name. The file is then deleted and a directory made
	    // under the same name.
	    temp = File.createTempFile(prefix, Long.toString(System.nanoTime()));
	    if(!(temp.delete())) {
	        throw new IOException("Failed to delete temporary file.");
	    }
	    if(!(temp.mkdir())) {
	        throw new IOException("Failed to create temporary directory.");
	    }
	    return (temp);
	}
	
	
	/**
	 * Returns the file extension of a file or an empty string if one is
	 * not found.
	 * 
	 * @param path
	 * @return
	 */
	public static String getFileExtension(String path) {
		int index = path.lastIndexOf(".");
		int nameStart = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1;
		// Only a dot in the file name counts, and a leading dot is part of the name, so ".profile"
		// and "v1.2/file" give "". "archive.tar.gz" gives "gz" and "file." gives "".
		if ( index > nameStart && index != path.length() ) {
			return path.substring(index+1);
		}
		return "";
	}
	
	
	/**
	 * Sorts files from oldest to newest.
	 * 
	 * @param files
	 * @return
	 */
	public static File[] sort(File[] files) {
		if ( files == null || files.length <= 1 ) {
			return files;
		}
		// Sorts the given array in place, oldest lastModified first, and returns the same array.
		// Missing files report 0 and sort first.
		Arrays.sort(files, new Comparator<File>() {

			public int compare(File f1, File f2) {
				return Long.compare(f1.lastModified(), f2.lastModified());
			}
			
		});
		return files;
	}
	
	/**
	 * Tests to see if two directory paths are the same folder.
	 * 
	 * @param srcDir
	 * @param destDir
	 * @return
	 */
	public static boolean isSameDir( File srcDir, File destDir ) throws Exception {
		// A marker file created in srcDir must show up in destDir if both are the same folder. Its
		// random name keeps it clear of the files already in either folder.
		final String markerFileName = UUID.randomUUID().toString() + ".dat";
		try
		{
			if ( !srcDir.exists() || !destDir.exists() ) { return false; }
			if(srcDir.isDirectory() && destDir.isDirectory()) {
				// Decides by a marker file: create it in srcDir, then check whether it is
				// visible through destDir. This holds even when the two paths are spelled
				// differently.
				File f1 = new File(srcDir.getAbsoluteFile() +File.separator +markerFileName );
				f1.createNewFile();
				File f2 = new File(destDir.getAbsoluteFile() +File.separator + markerFileName);
				if(f2.exists())
				{
					return true;
				}
				return false;
				
				
			}
			else {
				throw new IllegalArgumentException("'" + srcDir + "' and '" + destDir + "' must be directories");
			}
		}
		finally
		{
			// Runs on every exit, removing the marker.
			File f = new File(srcDir.getAbsoluteFile() +File.separator + markerFileName);
			f.delete();
		}
	}
	
	/**
	 * Returns true if the specified path file has the file as a child or
	 * sub-child of itself.
	 * 
	 * @param file
	 * @param maybeChild
	 * @return
	 */
	public static boolean isParentOf(File file, File maybeChild) throws Exception {
		File possibleParent = maybeChild.getParentFile();
		// Walks ancestors starting at maybeChild's parent. The walk stops at the first ancestor
		// that cannot be written, which counts as no match.
		while ( possibleParent != null && possibleParent.canWrite() ) {
			if ( isSameDir(file, possibleParent) ) {
				return true;
			}
			possibleParent = possibleParent.getParentFile();
		}
		return false;
	}
	
	
	/**
	 * Sets the linux/unix access values for a directory. Ignored on Windows
	 * because it does not support chmod.
	 * 
	 * @param path
	 * @param value
	 */
	public static void chmod(String path, int value) throws Exception {
		if ( OSUtil.isWindows() ) {
			return;
		}
		// -R applies the mode to the whole tree. value is passed as its decimal digits, which
		// chmod reads as octal: 755 becomes "755", that is rwxr-xr-x.
		ProcessUtil.execProcess(path, "chmod", new String[]{"-R", String.valueOf(value), path});
	}
}
