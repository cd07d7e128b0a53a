/*
 * Signs in to a cloud storage service, uploads a local file and returns a link to it, with each
 * subclass supplying the sign-in and upload steps. Callers run init before uploadFile, and
 * resetAuthentication drops any stored sign-in. The constructors chain into each other. The
 * four-argument form adds the secret, the three-argument form adds a credentials file in the
 * user's home folder, and the two-argument form stores only the name and id, which leaves both
 * credentials fields null.
 */
package com.lanvonix.cloud;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class CloudFileUploader {
    /**
     * Stored credentials sit directly in the home directory, taken from the JVM's user.home
     * property.
     */
    private static final String CREDENTIALS_FOLDER_NAME = System.getProperty("user.home");

    protected String appName;
    protected String appId;
    protected String appSecret;
    protected String credentialsFolderName;
    protected String credentialsFileName;

    public CloudFileUploader(String appName, String appKey, String appSecret, String credentialsFileName) {
        this(appName, appKey, credentialsFileName);

        this.appSecret = appSecret;
    }

    public CloudFileUploader(String appName, String appId, String credentialsFileName) {
        this(appName, appId);

        this.credentialsFolderName = CREDENTIALS_FOLDER_NAME;
        this.credentialsFileName = credentialsFileName;
    }

    public CloudFileUploader(String appName, String appId) {
        this.appName = appName;
        this.appId = appId;
    }

    // Initializes internal client states by signing in to the respective cloud services.
    public abstract void init() throws IOException;

    public abstract void resetAuthentication() throws IOException;

    public abstract String uploadFile(File file) throws IOException;

    /**
     * Does nothing when the folder or file name is null, as after the two-argument constructor, or
     * when the file does not exist; only a failed delete raises an exception.
     */
    protected void deleteCredentialsFile() throws IOException {
        if (credentialsFolderName != null && credentialsFileName != null) {
            File credentialsFile = new File(credentialsFolderName + "/" + credentialsFileName);

            if (credentialsFile != null && credentialsFile.exists()) {
                boolean isSuccessfullyDeleted = credentialsFile.delete();

                if (!isSuccessfullyDeleted)
                    throw new IOException("Deleting credentials file failed.");
            }
        }
    }

    /**
     * Each call registers its own shutdown hook, so the temp file is removed when the JVM shuts
     * down; a failed delete only prints its stack trace.
     */
    public static File createTempFile(String tempFilePrefix, String tempFileSuffix) throws IOException {
        Path tempFilePath = Files.createTempFile(tempFilePrefix, tempFileSuffix);

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    Files.delete(tempFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        File tempFile = tempFilePath.toFile();

        return tempFile;
    }
}
