/*
 * Static file-system helpers that read and write whole files as UTF-8 text or raw bytes, copy
 * single files and directory trees, delete trees with retries, measure sizes, search by filter or
 * wildcard, and probe directories for writability or identity. Tree operations recurse through
 * File.list or listFiles and join child names with File.separator. renameTo relies on deleteDir to
 * clear an existing target. DirectoryRemoverThread chains renameTo and deleteDirWithRetries on a
 * background thread. No state is kept between calls, so each method can be used on its own.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Logger;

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
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

public class FileUtil {
    /**
     * Upper bound on the bytes moved by a single transferTo call in copyFile.
     */
    private static final long _64M_ = 64 * 1024 * 1024; /* 64MB */
    /**
     * renameTo loops while its counter is at most this value, so it makes one try more than this
     * number.
     */
    private static final int MAX_RENAME_ATTEMPTS = 5;

    /**
     * Failures are reported by throwing RuntimeException with a coded message, never by a return
     * value. An existing target is cleared first: delete() removes a plain file or an empty
     * directory, and deleteDir removes a non-empty tree.
     */
    public static void renameTo(String oldName, String newName) {
        Args.checkForNull("oldName", oldName);
        Args.checkForNull("newName", newName);
        File oldFile = new File(oldName);
        if (oldFile.exists()) {
            File newFile = new File(newName);
            if (newFile.exists()) {
                if (!newFile.delete()) {
                    // The message is built before deleteDir runs, and it is thrown only when both
                    // delete() and deleteDir fail to remove the target.
                    String msg = CommonLogCode.PATH_EXISTS_MSG.params(newName).message();
                    if (!FileUtil.deleteDir(newName)) {

                        throw new RuntimeException(msg);
                    }
                }
            }
            int attempts = 0;
            boolean renameSuccess = false;
            // The counter runs from 0 through 5, so the rename is tried up to six times. After
            // each failure the thread sleeps one second, which gives the rename about six seconds
            // in all to succeed.
            while (attempts <= MAX_RENAME_ATTEMPTS) {
                if (oldFile.renameTo(newFile)) {
                    renameSuccess = true;
                    break;
                } else {
                    try {
                        attempts++;
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
            if (!renameSuccess) {
                throw new RuntimeException(CommonLogCode.RENAME_PATH_ERR.params(oldName, newName).message());
            }
        } else {
            // A missing source throws before the target is touched.
            throw new RuntimeException(CommonLogCode.PATH_NOT_FOUND_ERR.params(oldName).message());
        }
    }

    /**
     * Decodes the whole file as UTF-8 whatever the platform default charset, reading 1024 chars at
     * a time. An empty file gives "".
     */
    public static String readFileAsString(String pathToFile) throws Exception {
        FileInputStream fIn = null;
        BufferedReader bufferedReader = null;
        try {
            fIn = new FileInputStream(pathToFile);
            bufferedReader = new BufferedReader(new InputStreamReader(fIn, Charset.forName("UTF-8")));
            StringBuilder strBuilder = new StringBuilder();
            char[] buffer = new char[1024];
            int read = 0;
            while ((read = bufferedReader.read(buffer, 0, buffer.length)) != -1) {
                strBuilder.append(buffer, 0, read);
            }
            return strBuilder.toString();
        } finally {
            // Each stream is closed in its own try, so a failing close does not skip the other.
            // Close errors are dropped so they cannot replace the returned text or the original
            // exception.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (fIn != null) {
                    fIn.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The buffer is sized from File.length() cast to int, and the content is read into it with a
     * single read call.
     */
    public static byte[] readFileAsBytes(String pathToFile) throws Exception {
        FileInputStream inStream = null;
        try {
            File file = new File(pathToFile);
            // For a missing path, File.length() is 0 and the FileInputStream constructor then
            // throws FileNotFoundException.
            int length = (int) file.length();
            byte[] ba = new byte[length];
            inStream = new FileInputStream(pathToFile);
            inStream.read(ba, 0, length);
            return ba;
        } finally {
            try {
                inStream.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * With bOverwrite false, an existing path throws before anything is opened. Otherwise the file
     * is created or truncated and data is written as is.
     */
    public static void writeBytesToFile(String pathToFile, byte[] data, boolean bOverwrite) throws Exception {
        File file = new File(pathToFile);
        if (!bOverwrite && file.exists()) {
            throw new Exception(CommonLogCode.FILE_EXISTS_MSG.params(pathToFile).message());
        }
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            outStream.write(data);
        } finally {
            try {
                outStream.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Same overwrite rule as writeBytesToFile, but data is encoded as UTF-8. The flush pushes
     * buffered chars into fOut before the finally block closes the streams.
     */
    public static void writeStringToFile(String pathToFile, String data, boolean bOverwrite) throws Exception {
        File file = new File(pathToFile);
        if (!bOverwrite && file.exists()) {
            throw new Exception(CommonLogCode.FILE_EXISTS_MSG.params(pathToFile).message());
        }
        FileOutputStream fOut = null;
        BufferedWriter bufferedWriter = null;
        try {
            fOut = new FileOutputStream(file);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fOut, Charset.forName("UTF-8")));
            bufferedWriter.write(data);
            bufferedWriter.flush();
        } finally {
            try {
                fOut.close();
                bufferedWriter.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Adds UTF-8 text to the end of the file and keeps its existing content, because the stream is
     * opened with append set to true. A missing file is created empty first.
     */
    public static void appendStringToFile(String pathToFile, String data) throws Exception {
        File file = new File(pathToFile);
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream fOut = null;
        BufferedWriter bufferedWriter = null;
        try {
            fOut = new FileOutputStream(file, true);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fOut, Charset.forName("UTF-8")));
            bufferedWriter.write(data);
            bufferedWriter.flush();
        } finally {
            try {
                fOut.close();
                bufferedWriter.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static void appendStringToFile(String pathToFile, byte[] data) throws Exception {
        // The bytes are appended as they are, creating the file if needed.
        try (FileOutputStream fOut = new FileOutputStream(pathToFile, true)) {
            fOut.write(data);
        }
    }

    /**
     * Looks up the resource in this order, stopping at the first hit: c's class loader (or the
     * system loader), then the thread context loader, then c itself. It returns null if every
     * lookup fails.
     */
    public static InputStream getFileResourceAsStream(Class c, String resource) {
        InputStream inStream = null;
        // A null class loader means c came from the bootstrap loader, so the system loader is used
        // instead.
        if (c != null && c.getClassLoader() != null) {
            inStream = c.getClassLoader().getResourceAsStream(resource);
        } else {
            inStream = ClassLoader.getSystemClassLoader().getResourceAsStream(resource);
        }
        if (inStream == null && Thread.currentThread().getContextClassLoader() != null) {
            inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
        }
        if (inStream == null) {
            // Class.getResourceAsStream resolves a name without a leading "/" relative to c's
            // package, unlike the ClassLoader lookups above, which treat every name as absolute.
            inStream = c == null ? null : c.getResourceAsStream(resource);
        }
        return inStream;
    }

    /**
     * Recursively copies a file or a directory tree. With overwrite false, an existing destination
     * directory throws. With overwrite true, files are merged into it and same-named files are
     * replaced. A plain-file source goes to copyFile.
     */
    public static void copyDir(String srcPath, String destPath, boolean overwrite) throws Exception {
        File srcDir = new File(srcPath);
        if (!srcDir.exists()) {
            throw new Exception(CommonLogCode.SRC_PATH_NOT_EXIST.params(srcPath).message());
        }
        File destDir = new File(destPath);
        if (srcDir.isDirectory()) {
            if (destDir.exists()) {
                if (!overwrite) {
                    throw new Exception(CommonLogCode.DEST_PATH_EXISTS.params(destPath).message());
                }
            } else {
                if (!destDir.mkdirs()) {
                    throw new Exception(CommonLogCode.DEST_DIR_CREATE_FAIL.params(destDir.getAbsolutePath()).message());
                }
            }
            String list[] = srcDir.list();
            for (String file : list) {
                String dest = destDir.getAbsolutePath() + File.separator + file;
                String src = srcDir.getAbsolutePath() + File.separator + file;
                // Skips a child whose destination lies under its own source path, comparing
                // case-insensitively. For example, when copying /data into /data/backup, child
                // "backup" gives src /data/backup and dest /data/backup/backup, so it is skipped
                // instead of being copied into itself without end.
                if (!dest.toUpperCase().startsWith(src.toUpperCase())) {
                    copyDir(src, dest, overwrite);
                }
            }
        } else {
            copyFile(srcPath, destPath, overwrite);
        }
    }

    /**
     * Copies a directory's contents only when the destination does not yet exist. If it already
     * exists, nothing inside it is copied and no error is raised. Single files are copied with
     * overwrite false.
     */
    public static void copyDir(String srcPath, String destPath) throws Exception {
        File srcDir = new File(srcPath);
        if (!srcDir.exists()) {
            throw new Exception(CommonLogCode.SRC_PATH_NOT_EXIST.params(srcPath).message());
        }
        File destDir = new File(destPath);
        if (srcDir.isDirectory()) {
            if (!destDir.exists()) {
                if (!destDir.mkdirs()) {
                    throw new Exception(CommonLogCode.DEST_DIR_CREATE_FAIL.params(destDir.getAbsolutePath()).message());
                }
                String list[] = srcDir.list();
                for (String file : list) {
                    String dest = destDir.getAbsolutePath() + File.separator + file;
                    String src = srcDir.getAbsolutePath() + File.separator + file;
                    if (!dest.toUpperCase().startsWith(src.toUpperCase())) {
                        copyDir(src, dest);
                    }
                }
            }
        } else {
            copyFile(srcPath, destPath, false);
        }
    }

    /**
     * The filter is applied to files only. Directories are always created, so excluded files can
     * leave empty directories behind. A null filter copies everything.
     */
    public static void copyDir(String srcPath, String destPath, boolean overwrite, java.io.FileFilter filter) throws Exception {
        File srcDir = new File(srcPath);
        if (!srcDir.exists()) {
            throw new Exception(CommonLogCode.SRC_PATH_NOT_EXIST.params(srcPath).message());
        }
        File destDir = new File(destPath);
        if (srcDir.isDirectory()) {
            if (destDir.exists()) {
                if (!overwrite) {
                    throw new Exception(CommonLogCode.DEST_PATH_EXISTS.params(destPath).message());
                }
            } else {
                if (!destDir.mkdirs()) {
                    throw new Exception(CommonLogCode.DEST_DIR_CREATE_FAIL.params(destDir.getAbsolutePath()).message());
                }
            }
            String list[] = srcDir.list();
            for (String file : list) {
                String dest = destDir.getAbsolutePath() + File.separator + file;
                String src = srcDir.getAbsolutePath() + File.separator + file;
                if (!dest.toUpperCase().startsWith(src.toUpperCase())) {
                    copyDir(src, dest, overwrite, filter);
                }
            }
        } else {
            // The filter is checked here only, at the leaf level, after the tree walk has already
            // created the parent directories.
            if (filter == null || filter.accept(new File(srcPath))) {
                copyFile(srcPath, destPath, overwrite);
            }
        }
    }

    /**
     * Copies one file through FileChannel.transferTo. If the destination is an existing directory,
     * the file goes inside it under the source's name, and the overwrite check is repeated for
     * that new path.
     */
    public static void copyFile(String srcFilePath, String destFilePath, boolean bOverwrite) throws Exception {
        File source = new File(srcFilePath);
        if (!source.exists() || !source.isFile()) {
            throw new Exception("Source file does not exist or is not a file. File path = " + srcFilePath);
        }
        File target = new File(destFilePath);
        if (target.exists()) {
            // An existing target file with bOverwrite true passes this check and is replaced
            // below.
            if (target.isFile() && (!bOverwrite)) {
                throw new Exception(CommonLogCode.DEST_PATH_EXISTS.params(target.getAbsolutePath()).message());
            } else if (target.isDirectory()) {
                destFilePath = destFilePath + File.separator + source.getName();
                target = new File(destFilePath);
                if (target.exists() && (!bOverwrite)) {
                    throw new Exception(CommonLogCode.DEST_PATH_EXISTS.params(target.getAbsolutePath()).message());
                }
            }
        }

        // An existing target file that passed the checks above is truncated here. Both channels are
        // closed on every exit.
        try (FileChannel sourceChannel = new FileInputStream(source).getChannel();
                FileChannel targetChannel = new FileOutputStream(target).getChannel()) {
            // transferTo may move fewer bytes than asked, so pos advances by the count it returns,
            // at most 64 MB per call. A 150 MB file goes in chunks of 64, 64 and 22 MB. An empty
            // source makes no calls and leaves an empty target.
            for (long pos = 0, sz = sourceChannel.size(); pos < sz; pos += sourceChannel.transferTo(pos, _64M_, targetChannel));
        }
    }

    /**
     * Copies every byte from inStream to outStream in 1 KB chunks, then closes both streams, so
     * callers cannot use either one afterwards. Null streams throw RuntimeException before
     * anything is read.
     */
    public static void copy(InputStream inStream, OutputStream outStream) throws Exception {
        if ((inStream == null) || (outStream == null)) {
            throw new RuntimeException("Input or output streams cannot be null during the copy operation.");
        }
        BufferedInputStream bufInStream = null;
        BufferedOutputStream bufOutStream = null;
        try {
            byte[] buffer = new byte[1024];
            bufInStream = new BufferedInputStream(inStream);
            bufOutStream = new BufferedOutputStream(outStream);
            int read = 0;
            while ((read = bufInStream.read(buffer, 0, buffer.length)) != -1) {
                bufOutStream.write(buffer, 0, read);
            }
            bufOutStream.flush();
        } finally {
            if (bufOutStream != null) {
                bufOutStream.close();
            }
            if (bufInStream != null) {
                bufInStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
    }

    /**
     * Writes the inputs into outFile in the order given, through a 1 MB buffer. outFile is created
     * or truncated before the null check, so null inFiles leaves an empty file.
     */
    public static void concatenate(String outFile, String... inFiles) throws Exception {
        FileOutputStream fOut = null;
        FileInputStream fIn = null;
        byte[] buffer = new byte[1 * 1024 * 1024];
        try {
            fOut = new FileOutputStream(outFile);
            if (inFiles == null) {
                return;
            }
            for (String inFile : inFiles) {
                fIn = new FileInputStream(inFile);
                int read = 0;
                while ((read = fIn.read(buffer)) != -1) {
                    fOut.write(buffer, 0, read);
                }
                // Each input is closed once it is exhausted, before the next one is opened.
                fIn.close();
            }
        } finally {
            if (fOut != null) {
                fOut.close();
            }
            if (fIn != null) {
                fIn.close();
            }
        }
    }

    /**
     * Deletes a file or directory tree bottom-up, children before parent, because File.delete()
     * removes only empty directories. A missing path counts as success and returns true.
     */
    public static boolean deleteDir(String dirPath) {
        File fileToDelete = new File(dirPath);
        if (!fileToDelete.exists()) {
            return true;
        }
        if (fileToDelete.isDirectory()) {
            boolean allFilesRemoved = true;
            String list[] = fileToDelete.list();
            for (String file : list) {
                String filePath = fileToDelete.getAbsolutePath() + File.separator + file;
                // The recursive call comes before && so it still runs after an earlier failure.
                // Every deletable entry is removed, and false is returned if anything is left.
                allFilesRemoved = deleteDir(filePath) && allFilesRemoved;
            }
            return allFilesRemoved && fileToDelete.delete();
        } else {
            return fileToDelete.delete();
        }
    }

    /**
     * The post-decrement check gives attempts + 1 tries: attempts = 2 tries with the counter at 2,
     * 1 and 0, which is three tries. The thread sleeps waitTimeInMillis after every failure,
     * including the last. An interrupted sleep ends the method with false.
     */
    public static boolean deleteDirWithRetries(String dirPath, int attempts, long waitTimeInMillis) {
        try {
            while (attempts-- >= 0) {
                if (deleteDir(dirPath)) {
                    return true;
                }
                Thread.sleep(waitTimeInMillis);
            }
            return false;
        } catch (InterruptedException ignore) {
            return false;
        }
    }

    /**
     * Same try count and sleep rule as deleteDirWithRetries, but it uses File.delete, so it
     * removes only a file or an empty directory.
     */
    public static boolean deleteFileWithRetries(File file, int attempts, long waitTimeInMillis) {
        try {
            while (attempts-- >= 0) {
                if (file.delete()) {
                    return true;
                }
                Thread.sleep(waitTimeInMillis);
            }
            return false;
        } catch (InterruptedException ignore) {
            return false;
        }
    }

    /**
     * Deletes each listed path. A null array, null entries and individual failures are ignored,
     * and results are not reported.
     */
    public static void deleteFiles(String[] filesToDelete) {
        if (filesToDelete == null) {
            return;
        }
        for (String fileToDelete : filesToDelete) {
            if (fileToDelete != null) {
                File f = new File(fileToDelete);
                if (f != null) {
                    f.delete();
                }
            }
        }
    }

    /**
     * This class wraps a directory to delete. During delete operation it first
     * tries to rename the directory before attempting to delete it.
     */
    public static class DirectoryRemoverThread extends Thread {

        private String dirToRemove = null;
        private Logger logger = null;

        /**
         * As a daemon thread it does not keep the JVM alive, so the process may exit before the
         * removal finishes.
         */
        public DirectoryRemoverThread(String dirToRemove, Logger logger) {
            this.dirToRemove = dirToRemove;
            this.logger = logger;
            setName("DirectoryRemoverThread");
            setDaemon(true);
        }

        @Override
        public void run() {
            // A null or empty path returns at once, before any rename to a ".delete" name is
            // tried.
            if ((dirToRemove == null) || dirToRemove.isEmpty()) {
                return;
            }
            logDebug("Starting to delete directory " + dirToRemove);
            // Renaming first frees the original path at once. Any leftover ".delete" directory
            // from an earlier run is removed by renameTo. If the rename fails, the original
            // directory is deleted in place.
            String toDeleteDir = dirToRemove + ".delete";
            try {
                logDebug("Renaming directory " + dirToRemove + " to " + toDeleteDir);
                renameTo(dirToRemove, toDeleteDir);
                logDebug("Renamed " + dirToRemove + " to " + toDeleteDir);
            } catch (Exception e) {
                logThrowable(e);
                logDebug("Failed to rename " + dirToRemove + " to " + toDeleteDir + ". " + e.getLocalizedMessage());
                toDeleteDir = dirToRemove;
            }
            try {
                logDebug("Deleting directory " + toDeleteDir);
                // An attempts value of 6 means seven tries, 30 seconds apart, so a directory that
                // will not delete is retried for about three and a half minutes before giving up.
                logDebug((deleteDirWithRetries(toDeleteDir, 6, 30 * 1000) ? "Deleted directory " : "Failed to delete directory ") + toDeleteDir);
            } catch (Exception e) {
                logThrowable(e);
                logDebug("Failed to delete directory " + toDeleteDir + ". " + e.getLocalizedMessage());
            }
        }

        /**
         * The logger is optional. When it is null, every message is dropped.
         */
        private void logDebug(String message) {
            if (logger != null) {
                logger.debug(message);
            }
        }

        private void logThrowable(Throwable t) {
            if (logger != null) {
                logger.debug(t);
            }
        }
    }

    /**
     * Sums the lengths of all files under path recursively. Directories add nothing themselves,
     * and a missing path returns 0.
     */
    public static long getSize(String path) throws Exception {
        File file = new File(path);
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        if (file.isDirectory()) {
            String list[] = file.list();
            for (String fileName : list) {
                String filePath = file.getAbsolutePath() + File.separator + fileName;
                size = size + getSize(filePath);
            }
        }
        return size;
    }

    /**
     * Gives the same kind of total as getSize using Files.walkFileTree, which does not follow
     * symbolic links when called without options. AtomicLong holds the running sum because the
     * anonymous visitor can only capture an effectively final variable.
     */
    public static long getSizeUseNIO(String startPath) throws IOException {
        final AtomicLong size = new AtomicLong(0);
        Path path = Paths.get(startPath);
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                size.addAndGet(attrs.size());
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // Skip entries that can't be visited
                return FileVisitResult.CONTINUE;
            }
        });
        return size.get();
    }

    /**
     * Collects the files the filter accepts, depth-first. Directories are always descended into
     * and are never passed to the filter. A path that is neither a file nor a directory gives an
     * empty list.
     */
    public static List<File> findFiles(File file, FileFilter filter) {
        ArrayList<File> files = new ArrayList<File>();
        if (file.isFile()) {
            if (filter.accept(file)) {
                files.add(file);
            }
            return files;
        } else if (file.isDirectory()) {
            File[] filesInDir = file.listFiles();
            for (File f : filesInDir) {
                files.addAll(findFiles(f, filter));
            }
        }
        return files;
    }

    /**
     * Like the two-argument overload, but with includeDirectories each directory, including the
     * starting one, is added after everything under it. Directories are added without being passed
     * to the filter.
     */
    public static List<File> findFiles(File file, FileFilter filter, boolean includeDirectories) {
        ArrayList<File> files = new ArrayList<File>();
        if (file.isFile()) {
            if (filter.accept(file)) {
                files.add(file);
            }
            return files;
        } else if (file.isDirectory()) {
            File[] filesInDir = file.listFiles();
            for (File f : filesInDir) {
                files.addAll(findFiles(f, filter, includeDirectories));
            }
            if (includeDirectories) {
                files.add(file);
            }
        }
        return files;
    }

    public static List<File> findFiles(File dir, final String pattern) {

        // The pattern must contain '*'. With none, indexOf returns -1 and the substring call below
        // throws.
        final int star = pattern.indexOf("*");

        // Only the first '*' splits the pattern, and later ones are matched literally. Matching is
        // a case-insensitive prefix and suffix test: "log*.TXT" gives "log" and ".txt", which
        // accepts "Log_1.txt".
        final String beforeStar = pattern.substring(0, star).toLowerCase();

        final String afterStar = pattern.substring(star + 1).toLowerCase();

        FileFilter filter = new FileFilter() {
            public boolean accept(File pathname) {
                String fileName = pathname.getName().toLowerCase();
                return (beforeStar.isEmpty() || fileName.startsWith(beforeStar)) && (afterStar.isEmpty() || fileName.endsWith(afterStar));
            }
        };

        return findFiles(dir, filter);
    }

    /**
     * Probes the directory by creating and deleting a randomly named file. It returns false only
     * when doing so throws.
     */
    public static boolean canWrite(String absDirPath) {
        boolean ret = true;
        try {
            String tempFile = absDirPath + File.separator + UUID.randomUUID().toString() + ".dat";
            if (new File(tempFile).createNewFile()) {
                new File(tempFile).delete();
            }
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    public static File createTempDirectory(String prefix) throws IOException {
        final File temp;

        // createTempFile reserves a unique name in the default temp directory, using nanoTime as
        // the suffix. Deleting that file and calling mkdir on the same path turns the name into a
        // fresh directory.
        temp = File.createTempFile(prefix, Long.toString(System.nanoTime()));

        if (!(temp.delete())) {
            throw new IOException(CommonLogCode.TEMP_FILE_DEL_FAIL.params(temp.getAbsolutePath()).message());
        }

        if (!(temp.mkdir())) {
            throw new IOException(CommonLogCode.TEMP_DIR_CREATE_FAIL.params(temp.getAbsolutePath()).message());
        }

        return temp;
    }

    public static String getFileExtension(String path) {
        int index = path.lastIndexOf(".");
        // Taking the larger position of '/' and the platform separator lets either one end the
        // directory part. With neither present, nameStart is 0. "dir/a.txt" gives nameStart 4 and
        // index 5, so the result is "txt".
        int nameStart = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1;
        // Only a dot in the file name counts, and dot-files have no extension: ".bashrc" and
        // "v1.2/file" give "", "a.tar.gz" gives "gz", and "a." gives "".
        if (index > nameStart && index != path.length()) {
            return path.substring(index + 1);
        }
        return "";
    }

    /**
     * sort the given file array based on last modified date
     */
    public static File[] sort(File[] files) {
        // Sorts in place, oldest first, and returns the same array. lastModified is 0 for a
        // missing file, so such entries sort first.
        if (files == null || files.length <= 1) {
            return files;
        }
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
        return files;
    }

    /**
     * Evaluates whether two Directories point to the same folder on the physical file system
     */
    public static boolean isSameDir(File srcDir, File destDir) throws Exception {
        String markerFileName = UUID.randomUUID().toString() + ".dat";
        try {
            // A missing directory gives false before any marker is created. A path that exists but
            // is not a directory throws IllegalArgumentException.
            if (!srcDir.exists() || !destDir.exists()) {
                return false;
            }
            if (!srcDir.isDirectory() || !destDir.isDirectory()) {
                throw new IllegalArgumentException("'" + srcDir + "' and '" + destDir + "' must be directories");
            }

            // Probes by creating a marker with a random name, clear of the files already there, in
            // srcDir and checking whether it shows up in destDir. The finally block deletes the
            // marker from srcDir whatever the outcome.
            new File(srcDir.getAbsoluteFile() + File.separator + markerFileName).createNewFile();
            if (!new File(destDir.getAbsoluteFile() + File.separator + markerFileName).exists()) {
                return false;
            }
            return true;
        } finally {
            new File(srcDir.getAbsoluteFile() + File.separator + markerFileName).delete();
        }
    }

    /**
     * Evaluates if one directory is the parent of another
     *
     * @param file       The possible parent
     * @param maybeChild A child file
     * @return true if file is actually the parent of maybeChild
     * @throws Exception
     */
    public static boolean isParentOf(File file, File maybeChild) throws Exception {
        // Starts at maybeChild's parent, so maybeChild itself is never compared. The walk ends at
        // the root, at the first ancestor that canWrite reports as not writable, or when the path
        // string has no parent part. Each step creates a marker file through isSameDir.
        File possibleParent = maybeChild.getParentFile();
        while (possibleParent != null && possibleParent.canWrite()) {
            if (isSameDir(file, possibleParent)) {
                return true;
            }
            possibleParent = possibleParent.getParentFile();
        }
        return false;
    }

    /**
     * Lists all files in a directory and its subdirectories
     */
    public static List<File> listAllFiles(String path) throws Exception {
        // Returns files only: directories are descended into but not listed. A null, missing or
        // non-directory path gives an empty list.
        List<File> result = new ArrayList<File>();
        if (path == null) {
            return result;
        }
        File dir = new File(path);
        if (!(dir.exists() && dir.isDirectory())) {
            return result;
        }
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                // The recursion uses canonical paths, so files below the top level carry canonical
                // paths, while top-level files keep the form of the path as given.
                result.addAll(listAllFiles(file.getCanonicalPath()));
            } else {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Replaces both kinds of separator with '_' and lowercases the result, so "Dir\Sub/File.TXT"
     * gives "dir_sub_file.txt".
     */
    public static String getNormalizedFileName(String name) {
        name = name.replace("\\", "_");
        name = name.replace("/", "_");
        return name.toLowerCase();
    }

    /**
     * Copies the stream into a file named fileName inside a fresh temp directory. IOUtils.copy
     * does not close inputStream, so the caller still owns it and must close it; only the output
     * stream is closed here.
     */
    public static File stream2file(InputStream inputStream, String fileName) throws IOException {
        final File tempDir = FileUtil.createTempDirectory("_tempfile");
        final File tempFile = new File(tempDir.getAbsolutePath() + File.separator + fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(tempFile);
            IOUtils.copy(inputStream, out);
        } finally {
            out.close();
        }
        // Each call makes its own temp directory, so equal fileName values do not collide. The file
        // is registered after its directory, so it is deleted first at exit.
        tempDir.deleteOnExit();
        tempFile.deleteOnExit();
        return tempFile;
    }

    public static String convertStreamToString(InputStream inputStream) {
        // The "\A" delimiter matches only at the start of input, so the single token is the whole
        // stream, and an empty stream gives "". Bytes are decoded with the platform default
        // charset.
        Scanner s = new Scanner(inputStream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
