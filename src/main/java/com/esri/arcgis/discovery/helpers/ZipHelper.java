package com.esri.arcgis.discovery.helpers;

import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.UUID;

/**
 * Builds a zip in a private temp workspace: copy the source folder in, zip it, then copy the zip
 * out. The flags enforce that order and allow each step once, until cleanup() resets them.
 */
public class ZipHelper
{
    private String                         workspacePath     = null;
    private String                         folderName        = null;
    private String                         zipFileName       = null;

    private Logger                         logger            = null;

    private boolean                        sourceFolderCopied = false;
    private boolean                        zipComplete       = false;

    public ZipHelper(String workspacePathToUse, String nameToUse, Logger loggerToUse)
    {
        logger = loggerToUse;
        // The random UUID gives each helper its own workspace. For example, base "/w" and name
        // "pkg" give folder "/w/temp-<uuid>/pkg" and zip "/w/temp-<uuid>/pkg.zip".
        workspacePath = workspacePathToUse + File.separator + "temp-" + UUID.randomUUID().toString();
        folderName = workspacePath + File.separator + nameToUse;
        zipFileName = folderName + ".zip";
    }

    /**
     * Copies the specified source folder and contents to the source folder in the workspace, so further operations are performed on that folder.
     * 
     * @param sourceFolderPath The file system path of the source folder to copy.
     * @param filter The filter to use to allow the copy operation to skip certain folder contents.
     * @throws Exception if copying the folder fails.
     */
    public void copySourceFolder(String sourceFolderPath, FileFilter filter) throws Exception
    {
        if(sourceFolderCopied)
        {
            logDebug(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_FOLDER.getMessage(sourceFolderPath));
            throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_FOLDER.getMessage(sourceFolderPath));
        }
        // Clears any leftover workspace before copying. Because sourceFolderCopied is already
        // false here, this removes old files and also resets zipComplete.
        cleanup();
        try
        {
            // The filter lets entries be skipped, so the workspace folder may hold only part of
            // the source.
            FileUtil.copyDir(sourceFolderPath, folderName, false, filter);
            // Set only on success, so a failed copy can be retried.
            sourceFolderCopied = true;
        }
        catch(Exception exc)
        {
            logThrowable(exc);
            logDebug(CommonMessages.ZIP_HELPER_COPY_SOURCE_FOLDER_FAILED.getMessage(sourceFolderPath, folderName)
                     + exc.getLocalizedMessage());

            throw new Exception(CommonMessages.ZIP_HELPER_COPY_SOURCE_FOLDER_FAILED.getMessage(sourceFolderPath, folderName)
                                        + exc.getLocalizedMessage(), exc);
        }
    }

    /**
     * Zips the copied to the workspace folder into the defined zip file name.
     * 
     * @throws Exception If the operation fails.
     */
    public void zipFolderToFile() throws Exception
    {
        if(!sourceFolderCopied)
        {
            logDebug(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_TO_ZIP.message());
            throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_TO_ZIP.message());
        }
        if(zipComplete)
        {
            logDebug(CommonMessages.ZIP_HELPER_CANNOT_ZIP_AGAIN.getMessage(zipFileName));
            throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_ZIP_AGAIN.getMessage(zipFileName));
        }
        try
        {
            // The zip is written beside the folder, not inside it, so the archive never includes
            // itself.
            ZipUtil.zip(folderName, zipFileName);
            // Set only on success, so a failed zip can be retried.
            zipComplete = true;
        }
        catch(Exception exc)
        {
            logThrowable(exc);
            logDebug(CommonMessages.ZIP_HELPER_FAILED_TO_ZIP.getMessage(folderName) + exc.getLocalizedMessage());
            throw new Exception(CommonMessages.ZIP_HELPER_FAILED_TO_ZIP.getMessage(folderName) + exc.getLocalizedMessage(), exc);
        }
    }

    /**
     * Copies the generated zip file to the specified destination zip path.
     * 
     * @param destinationZipPath The destination zip path.
     * @throws Exception If the operation fails.
     */
    public void copyZipFileToDestination(String destinationZipPath) throws Exception
    {
        if(!sourceFolderCopied || !zipComplete)
        {
            logDebug(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_COPY_ZIP.getMessage(folderName, destinationZipPath));
            throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_COPY_ZIP.getMessage(folderName, destinationZipPath));
        }
        // destinationZipPath is treated as a directory. It is created, with its parents, if
        // missing, and the zip is copied into it.
        if(!(new File(destinationZipPath).exists()))
        {
            if(!(new File(destinationZipPath).mkdirs()))
            {
                logDebug(CommonMessages.ZIP_HELPER_CREATE_DESTINATION_ZIP_PATH_FAILED.getMessage(destinationZipPath));
                throw new Exception(CommonMessages.ZIP_HELPER_CREATE_DESTINATION_ZIP_PATH_FAILED.getMessage(destinationZipPath));
            }
        }
        try
        {
            // No flag changes here, so the same zip can be copied to several destinations.
            FileUtil.copyFile(zipFileName, destinationZipPath, true);
        }
        catch(Exception exc)
        {
            logThrowable(exc);
            logDebug(CommonMessages.ZIP_HELPER_FAILED_COPY_ZIP_TO_DESTINATION.getMessage(zipFileName, destinationZipPath)
                     + exc.getLocalizedMessage());
            throw new Exception(CommonMessages.ZIP_HELPER_FAILED_COPY_ZIP_TO_DESTINATION.getMessage(zipFileName, destinationZipPath)
                                        + exc.getLocalizedMessage(), exc);
        }
    }

    /**
     * Opens the generated zip file; the caller closes the stream.
     * 
     * @return a stream over the zip file.
     * @throws Exception If the folder was not copied or the zip file was not generated yet, or it cannot be opened.
     */
    public InputStream getZipFileAsInputStream() throws Exception
    {
        if(!sourceFolderCopied || !zipComplete)
        {
            logDebug(CommonMessages.ZIP_HELPER_CANNOT_GET_ZIP_AS_STREAM.getMessage(folderName));
            throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_GET_ZIP_AS_STREAM.getMessage(folderName));
        }
        try
        {
            return new FileInputStream(zipFileName);
        }
        catch(Exception exc)
        {
            logThrowable(exc);
            logDebug(CommonMessages.ZIP_HELPER_FAILED_GET_ZIP_AS_STREAM.message() + exc.getLocalizedMessage());
            throw new Exception(CommonMessages.ZIP_HELPER_FAILED_GET_ZIP_AS_STREAM.message() + exc.getLocalizedMessage(), exc);
        }
    }

    /**
     * Deletes the workspace folder.
     */
    public void cleanup()
    {
        // The result of the delete is not checked. The flags are reset either way, so the next
        // copySourceFolder starts fresh.
        FileUtil.deleteDirWithRetries(workspacePath, 10, 1000L);
        sourceFolderCopied = false;
        zipComplete = false;
    }

    private void logDebug(String messageToLog)
    {
        if(logger != null)
        {
            logger.debug(messageToLog);
        }
    }

    private void logThrowable(Throwable throwableToLog)
    {
        if(logger != null)
        {
            logger.debug(throwableToLog);
        }
    }
}
