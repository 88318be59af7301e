package com.esri.arcgis.discovery.helpers;

import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stages a zip in a private temp workspace: copy it in, unzip it, then copy the unzipped folder
 * out. Each step checks the flags so the steps run in order and each runs once, until cleanup()
 * resets them.
 */
public class UnzipHelper
{

    private String                         workspacePath      = null;
    private String                         folderName         = null;
    private String                         zipFileName        = null;

    private Logger                         logger             = null;

    private boolean                        sourceZipCopied    = false;
    private boolean                        unzipComplete      = false;

    public UnzipHelper(String workspacePathToUse, String nameToUse, Logger loggerToUse)
    {
        logger = loggerToUse;
        // The random UUID gives each helper its own workspace, so helpers on the same base path do
        // not collide. For example, base "/w" and name "pkg" give folder "/w/temp-<uuid>/pkg" and
        // zip "/w/temp-<uuid>/pkg.zip".
        workspacePath = workspacePathToUse + File.separator + "temp-" + UUID.randomUUID().toString();
        folderName = workspacePath + File.separator + nameToUse;
        zipFileName = folderName + ".zip";
    }

    /**
     * Creates a workspace folder if one is not already present.
     * Copies the zip file into the workspace, so further accesses are performed on that zip file.
     * 
     * @param sourceZipFilePath The file system path of the zip file to copy.
     * @throws Exception if the source zip was already copied, the workspace folder cannot be created, or if the copy operation fails.
     */
    public void copySourceZipAsFile(String sourceZipFilePath) throws Exception
    {
        // A second copy is refused rather than overwriting the first; call cleanup() before
        // starting over.
        if(sourceZipCopied)
        {
            logDebug(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP.getMessage(sourceZipFilePath));
            throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP.getMessage(sourceZipFilePath));
        }

        // The exists check comes first because mkdirs returns false for a folder that is already
        // there, which would wrongly be treated as failure.
        if(!(new File(workspacePath).exists()))
        {
            if(!(new File(workspacePath).mkdirs()))
            {
                logDebug(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(workspacePath));
                throw new Exception(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(workspacePath));
            }
        }

        try
        {
            FileUtil.copyFile(sourceZipFilePath, zipFileName, true);
            // Set only after the copy returns, so a failed copy leaves the helper in a state where
            // the copy can be retried.
            sourceZipCopied = true;
        }
        catch(Exception exc)
        {
            logThrowable(exc);
            logDebug(CommonMessages.UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED.getMessage(sourceZipFilePath, workspacePath) + exc.getLocalizedMessage());
            throw new Exception(CommonMessages.UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED.getMessage(sourceZipFilePath, workspacePath)
                    + exc.getLocalizedMessage(), exc);
        }
    }

    /**
     * Writes the zip content of the stream into the workspace, creating the workspace if needed.
     * 
     * @param sourceZipStream The stream to use as the source for the zip content.
     * @throws Exception if the source zip was already copied, or the operation fails.
     */
    public void copySourceZipAsStream(InputStream sourceZipStream) throws Exception
    {
        if(sourceZipCopied)
        {
            logDebug(CommonMessages.UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM.message());
            throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM.message());
        }

        try
        {
            new File(workspacePath).mkdirs();
            try (OutputStream out = new FileOutputStream(zipFileName))
            {
                FileUtil.copy(sourceZipStream, out);
            }
            sourceZipCopied = true;
        }
        catch(Exception exc)
        {
            logThrowable(exc);
            logDebug(CommonMessages.UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED.message() + exc.getLocalizedMessage());
            throw new Exception(CommonMessages.UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED.message() + exc.getLocalizedMessage(), exc);
        }
    }

    /**
     * Unzips the copied zip file in the workspace to a directory within the workspace.
     * 
     * @throws Exception if the zip file wasn't copied yet, or the zip file has already been unzipped, or the unzip operation fails.
     */
    public void unzipFileToFolder() throws Exception
    {
        // Both copySourceZipAsFile and copySourceZipAsStream set this flag, so either one
        // satisfies this precondition.
        if(!sourceZipCopied)
        {
            logDebug(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP.message());
            throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP.message());
        }

        if(unzipComplete)
        {
            logDebug(CommonMessages.UNZIP_HELPER_CANNOT_UNZIP_AGAIN.getMessage(zipFileName));
            throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_UNZIP_AGAIN.getMessage(zipFileName));
        }

        try
        {
            // Reads the zip from zipFileName (workspace/name.zip), not from the path given to the
            // copy step, so the copied file must exist under that name.
            ZipUtil.unzip(zipFileName, folderName);
            // Set only on success, so a failed unzip can be retried without calling cleanup().
            unzipComplete = true;
        }
        catch(Exception exc)
        {
            logThrowable(exc);
            logDebug(CommonMessages.UNZIP_HELPER_FAILED_TO_UNZIP.getMessage(zipFileName) + exc.getLocalizedMessage());
            throw new Exception(CommonMessages.UNZIP_HELPER_FAILED_TO_UNZIP.getMessage(zipFileName) + exc.getLocalizedMessage(), exc);
        }
    }

    /**
     * Copies the unzipped folder in the workspace to the specified destination folder.
     * 
     * @param destinationFolderPath The destination folder in which to copy the unzipped folder.
     * @throws Exception if the zip file has not yet been copied, or the zip file has not been unzipped yet, or the copy operation fails.
     */
    public void copyFolderToDestination(String destinationFolderPath) throws Exception
    {
        // No flag changes after this check, so the unzipped folder can be copied to several
        // destinations.
        if(!sourceZipCopied || !unzipComplete)
        {
            logDebug(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER.getMessage(folderName, destinationFolderPath));
            throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER.getMessage(folderName, destinationFolderPath));
        }

        try
        {
            FileUtil.copyDir(folderName, destinationFolderPath, true);
        }
        catch(Exception exc)
        {
            logThrowable(exc);
            logDebug(CommonMessages.UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION.getMessage(folderName, destinationFolderPath)
                    + exc.getLocalizedMessage());
            throw new Exception(CommonMessages.UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION.getMessage(folderName,
                                                                                                     destinationFolderPath)
                    + exc.getLocalizedMessage(), exc);
        }
    }

    /**
     * Deletes the workspace folder.
     */
    public void cleanup()
    {
        // The result of the delete is not checked. The flags are reset either way, so the helper
        // can be reused with the same workspace path.
        FileUtil.deleteDirWithRetries(workspacePath, 10, 1000L);
        sourceZipCopied = false;
        unzipComplete = false;
    }

    /**
     * The logger is optional. When it is null, all logging is skipped and the exceptions are still
     * thrown.
     */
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
