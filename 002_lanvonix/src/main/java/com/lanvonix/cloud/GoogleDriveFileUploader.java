/*
 * Uploads a file into a Google Drive folder and returns a public download link. init first
 * authorizes through the browser, storing tokens in the home folder, and builds the Drive client.
 * It then takes an existing folder or creates one. uploadFile needs both the client and the
 * folder: it creates the file inside that folder, grants anyone read access and builds the link
 * from the file id. If a token is refused while the folder is being looked up, the stored tokens
 * are deleted so the next init asks again.
 */
package com.lanvonix.cloud;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class GoogleDriveFileUploader extends CloudFileUploader {
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    /**
     * The drive.file scope limits access to files that this app creates or opens.
     */
    private static final List<String> SCOPES = Collections.singletonList("https://www.googleapis.com/auth/drive.file");
    /**
     * Serves as the id of the credential data store inside the home folder.
     */
    private static final String CREDENTIALS_FILE_NAME = "lanvonix_googleauth";

    private Drive driveService;
    /**
     * Stays null until initAppFolder runs; uploadFile refuses to run without it.
     */
    private com.google.api.services.drive.model.File applicationfolder;

    public GoogleDriveFileUploader(String appName, String appId, String appSecret) {
        super(appName, appId, appSecret, CREDENTIALS_FILE_NAME);
    }

    @Override
    public void init() throws IOException {
        try {
            initDriveService();

            try {
                initAppFolder();
            } catch (TokenResponseException e) {
                deleteCredentialsFile();
                throw new IOException("Authorization failed.");
            }
        } catch (IOException e) {
            throw new IOException("Error while connecting to Google Drive: " + e.getMessage());
        }
    }

    @Override
    public void resetAuthentication() throws IOException {
        try {
            deleteCredentialsFile();
        } catch (IOException e) {
            throw new IOException("Error while resetting Google Drive authentication: " + e.getMessage());
        }
    }

    @Override
    public String uploadFile(java.io.File file) throws IOException {
        try {
            // Check whether connection to Google Drive has been established.
            if (driveService == null)
                throw new IOException("Connection to Google Drive has not been initialized.");

            // Check whether LanvoNix application folder has been created in Google Drive.
            if (applicationfolder == null)
                throw new IOException("LanvoNix application folder not found.");

            // Upload file to Google Drive.
            String downloadLink;

            try {
                String folderId = applicationfolder.getId();
                com.google.api.services.drive.model.File fileMetadata =
                        new com.google.api.services.drive.model.File()
                                .setName(file.getName())
                                .setParents(Collections.singletonList(folderId));

                // The content type is always application/json, whatever the file holds.
                FileContent mediaContent = new FileContent("application/json", file);

                // Only the listed fields come back, and the id is the one used next.
                com.google.api.services.drive.model.File uploadedFile = driveService.files()
                        .create(fileMetadata, mediaContent)
                        .setFields("id, parents, webContentLink")
                        .execute();

                String fileId = uploadedFile.getId();

                // Type anyone with role reader lets anyone holding the link read the file without
                // signing in.
                Permission permissionContent = new Permission()
                        .setType("anyone").setRole("reader");
                driveService.permissions().create(fileId, permissionContent)
                        .setFields("id").execute();

                // The link is built from the id, and the webContentLink returned above is not
                // used.
                downloadLink = "https://drive.google.com/uc?id=" + fileId;
            } catch (IOException e) {
                throw new IOException("Uploading LanvoNix JSON file failed.");
            }

            return downloadLink;
        } catch (IOException e) {
            throw new IOException("Error while uploading file to Google Drive: " + e.getMessage());
        }
    }

    /**
     * Reuses tokens from the data store when present. Otherwise it opens the browser, waits on a
     * local server for the redirect, and stores the result. Every IOException in here, including a
     * cancelled sign-in, comes out as one credentials message.
     */
    private Credential getCredentials(final NetHttpTransport HTTP_TRANSPORT) throws IOException {
        Credential credentials;

        try {
            // Construct data store factory for user credentials.
            FileDataStoreFactory dataStoreFactory = new FileDataStoreFactory(new java.io.File(credentialsFolderName));

            // Build flow and trigger user authorization request.
            GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                    HTTP_TRANSPORT, JSON_FACTORY, appId, appSecret, SCOPES)
                    .setCredentialDataStore(dataStoreFactory.getDataStore(credentialsFileName))
                    .setAccessType("offline")
                    .build();

            LocalServerReceiver receiver = new LocalServerReceiver.Builder().build();

            // The receiver waits for the browser's redirect without end and ignores interrupts, so
            // it waits on another thread: interrupting this one, as cancelling the share does,
            // stops the receiver and ends the wait.
            VerificationCodeReceiver cancellableReceiver = new VerificationCodeReceiver() {
                @Override
                public String getRedirectUri() throws IOException {
                    return receiver.getRedirectUri();
                }

                @Override
                public String waitForCode() throws IOException {
                    // The blocking wait runs on a new thread, and get() waits for it here, where
                    // an interrupt can reach it.
                    FutureTask<String> code = new FutureTask<String>(receiver::waitForCode);
                    new Thread(code).start();

                    try {
                        return code.get();
                    } catch (InterruptedException e) {
                        receiver.stop();
                        throw new IOException("Sign-in cancelled.");
                    } catch (ExecutionException e) {
                        // Failures inside the receiver arrive wrapped, and their cause is passed
                        // on.
                        throw new IOException(e.getCause());
                    }
                }

                @Override
                public void stop() throws IOException {
                    receiver.stop();
                }
            };

            // "user" is the key under which the credential is looked up and saved in the data
            // store.
            credentials = new AuthorizationCodeInstalledApp(flow, cancellableReceiver).authorize("user");
        } catch (IOException e) {
            throw new IOException("Accessing credentials file failed.");
        }

        return credentials;
    }

    private void initDriveService() throws IOException {
        try {
            // newTrustedTransport can throw GeneralSecurityException, which is turned into an
            // IOException below.
            NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();

            driveService = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, getCredentials(HTTP_TRANSPORT))
                    .setApplicationName(appName)
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IOException("Secure transport failed.");
        }

    }

    private void initAppFolder() throws IOException {
        try {
            // Lists folders that are not in the trash, newest modification first, and keeps only
            // one, so the most recently modified folder is taken.
            FileList result = driveService.files().list()
                    .setQ("mimeType='application/vnd.google-apps.folder' and trashed=false")
                    .setSpaces("drive")
                    .setPageSize(1)
                    .setOrderBy("modifiedTime desc")
                    .setFields("files(id, name)").execute();

            // An empty list leaves the field null, which triggers creating the folder.
            applicationfolder = !result.getFiles().isEmpty() ? result.getFiles().get(0) : null;

            // If application folder does not exist, create application folder in Google Drive.
            if (applicationfolder == null) {
                // A newly created folder is named after appName.
                com.google.api.services.drive.model.File fileMetadata =
                        new com.google.api.services.drive.model.File()
                                .setName(appName)
                                .setMimeType("application/vnd.google-apps.folder");

                applicationfolder = driveService.files().create(fileMetadata)
                        .setFields("id, name").execute();
            }
        } catch (TokenResponseException e) {
            // Rethrown unchanged so that init can tell refused tokens apart; as an IOException, it
            // would otherwise fall into the next clause.
            throw e;
        } catch (IOException e) {
            throw new IOException("Accessing LanvoNix application folder failed.");
        }
    }
}
