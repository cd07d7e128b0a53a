/*
 * Uploads a file to Dropbox and returns a direct download link. init builds the client from
 * credentials kept in a file in the home folder and then checks the account. When that file is
 * missing, it first runs a browser-based PKCE sign-in in which the user pastes back a code.
 * uploadFile needs that client: it sends small files in one call and larger ones through a
 * resumable upload session, then creates a shared link. Each stage rethrows its errors as an
 * IOException whose message is prefixed with that stage.
 */
package com.lanvonix.cloud;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxPKCEWebAuth;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.TokenAccessType;
import com.dropbox.core.json.JsonReader;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxOAuthException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxPathV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DropboxFileUploader extends CloudFileUploader {
    private static final String CREDENTIALS_FILE_NAME = "lanvonix_dropboxauth";

    // Files larger than this number of bytes must be uploaded using multiple separate calls.
    private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 8L << 20; // Default: 8 MB

    /**
     * Each attempt reopens the file and resumes from the last offset known to be accepted; once
     * five attempts fail with retryable errors, the upload gives up.
     */
    private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;

    /**
     * Parent of the access-code dialog; it is null with the two-argument constructor, and
     * JOptionPane then uses its default frame.
     */
    private Component parentComponent;
    /**
     * Stays null until init succeeds; uploadFile refuses to run while it is null.
     */
    private DbxClientV2 dbxClient;

    public DropboxFileUploader(String appName, String appId) {
        this(null, appName, appId);
    }

    public DropboxFileUploader(Component parentComponent, String appName, String appId) {
        super(appName, appId, CREDENTIALS_FILE_NAME);

        this.parentComponent = parentComponent;
    }

    @Override
    public void init() throws IOException {
        try {
            initDbxClient();

            try {
                // A cheap account call that proves the credentials work before any upload is
                // tried.
                dbxClient.check().user();
            } catch (DbxOAuthException e) {
                // Rejected tokens delete the stored credentials so the next init starts a fresh
                // sign-in; other Dropbox errors leave the file in place.
                deleteCredentialsFile();
                throw new IOException("Authorization failed.");
            } catch (DbxException e) {
                throw new IOException("Authorization failed.");
            }

        } catch (IOException e) {
            // Also wraps the IOExceptions from getCredentials and the sign-in, so every failure
            // carries the same connection prefix.
            throw new IOException("Error while connecting to Dropbox: " + e.getMessage());
        }
    }

    @Override
    public void resetAuthentication() throws IOException {
        try {
            deleteCredentialsFile();
        } catch (IOException e) {
            throw new IOException("Error while resetting Dropbox authentication: " + e.getMessage());
        }
    }

    @Override
    public String uploadFile(File file) throws IOException {
        try {
            // Check whether connection to Dropbox has been established.
            if (dbxClient == null)
                throw new IOException("Connection to Dropbox has not been initialized.");

            // Construct path in Dropbox.
            String dropboxPath = "/" + file.getName();

            // findError returns null for a valid path and a description otherwise, so file names
            // Dropbox rejects fail here before any bytes are sent.
            String pathError = DbxPathV2.findError(dropboxPath);

            if (pathError != null)
                throw new IOException("Invalid path.");

            // Upload file to Dropbox.
            if (file.length() <= CHUNKED_UPLOAD_CHUNK_SIZE)
                uploadSmallFile(file, dropboxPath);
            else
                uploadLargeFile(file, dropboxPath);

            // Create link to uploaded file in Dropbox.
            try {
                SharedLinkMetadata linkMetaData =
                        dbxClient.sharing().createSharedLinkWithSettings(dropboxPath);

                // The shared link ends in dl=0, which opens a preview page; dl=1 makes the same
                // link download the file.
                String downloadLink = linkMetaData.getUrl().replace("dl=0", "dl=1");

                return downloadLink;
            } catch (CreateSharedLinkWithSettingsErrorException e) {
                throw new IOException("Creating shared link failed.");
            } catch (DbxException e) {
                throw new IOException("Creating shared link failed.");
            }

        } catch (IOException e) {
            throw new IOException("Error while uploading file to Dropbox: " + e.getMessage());
        }
    }

    /**
     * Runs the interactive sign-in only when the file is missing and writes its result to the
     * file. It then reads the credentials back from that file, so a new sign-in and a stored one
     * return the same form.
     */
    private DbxCredential getCredentials() throws IOException {
        File credentialsFile = new File(credentialsFolderName + "/" + credentialsFileName);

        // Create new credentials file if file does not yet exist.
        if (!credentialsFile.exists()) {
            DbxAppInfo appInfo = new DbxAppInfo(appId);
            DbxAuthFinish authFinish = authorizePKCE(appInfo);

            // The refresh token together with the app key lets the SDK renew the short-lived
            // access token without an app secret.
            DbxCredential credentials =
                    new DbxCredential(
                            authFinish.getAccessToken(),
                            authFinish.getExpiresAt(),
                            authFinish.getRefreshToken(),
                            appInfo.getKey());

            try {
                DbxCredential.Writer.writeToFile(credentials, credentialsFile);
            } catch (IOException e) {
                throw new IOException("Writing credentials file failed.");
            }
        }

        try {
            DbxCredential credentials = DbxCredential.Reader.readFromFile(credentialsFile);

            return credentials;
        } catch (JsonReader.FileLoadException e) {
            throw new IOException("Reading credentials file failed.");
        }
    }

    private DbxAuthFinish authorizePKCE(DbxAppInfo appInfo) throws IOException {
        DbxRequestConfig requestConfig = new DbxRequestConfig(appName);
        // Built from the key alone, because the PKCE flow uses no app secret.
        DbxAppInfo appInfoWithoutSecret = new DbxAppInfo(appInfo.getKey());
        DbxPKCEWebAuth pkceWebAuth = new DbxPKCEWebAuth(requestConfig, appInfoWithoutSecret);

        // With no redirect, Dropbox shows the code on its own page for the user to copy, and
        // OFFLINE asks for a refresh token as well.
        DbxWebAuth.Request webAuthRequest = DbxWebAuth.newRequestBuilder()
                .withNoRedirect()
                .withTokenAccessType(TokenAccessType.OFFLINE)
                .build();

        String authorizeURL = pkceWebAuth.authorize(webAuthRequest);

        // Open the authorization URL in the user's default browser.
        try {
            Desktop.getDesktop().browse(new URI(authorizeURL));
        } catch (URISyntaxException e) {
            throw new IOException("Authorization URL is invalid.");
        }

        // Obtain the access code from user input and authorize with Dropbox.
        AtomicReference<String> input = new AtomicReference<>();

        try {
            // The dialog runs on the Swing event thread while invokeAndWait blocks this thread
            // until it closes; the AtomicReference carries the entered text back.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    String code = JOptionPane.showInputDialog(parentComponent, "Enter the access code provided by Dropbox.",
                            "Dropbox Authentication", JOptionPane.QUESTION_MESSAGE);

                    input.set(code);
                }
            });
        } catch (InvocationTargetException e) {
            throw new IOException("Access code is invalid.");
        } catch (InterruptedException e) {
            throw new IOException("Access code is invalid.");
        }

        String code = input.get();

        // A null result means the user cancelled or closed the dialog.
        if (code == null)
            throw new IOException("Access code is invalid.");
        // Trimming drops whitespace picked up when the code is pasted.
        code = code.trim();

        try {
            // The code is exchanged together with the verifier that authorize stored in this same
            // pkceWebAuth instance, so both calls need one object.
            return pkceWebAuth.finishFromCode(code);
        } catch (DbxException e) {
            throw new IOException("Authorization based on access code failed.");
        }
    }

    private void initDbxClient() throws IOException {
        DbxRequestConfig requestConfig = new DbxRequestConfig(appName);

        // getCredentials may block on the browser sign-in and the code dialog before the client
        // exists.
        dbxClient = new DbxClientV2(requestConfig, getCredentials());
    }

    private void uploadSmallFile(File file, String dropboxPath) throws IOException {
        try {
            try (InputStream in = new FileInputStream(file)) {
                // WriteMode.ADD never overwrites an existing file at that path, and the
                // client-modified time copies the local file's timestamp.
                dbxClient.files().uploadBuilder(dropboxPath)
                        .withMode(WriteMode.ADD)
                        .withClientModified(new Date(file.lastModified()))
                        .uploadAndFinish(in);
            }
        } catch (UploadErrorException e) {
            // DbxException subtypes are caught before the plain IOException from opening or
            // reading the file, so the messages tell an upload failure apart from a read failure.
            throw new IOException("Uploading LanvoNix JSON file failed.");
        } catch (DbxException e) {
            throw new IOException("Uploading LanvoNix JSON file failed.");
        } catch (IOException e) {
            throw new IOException("Reading LanvoNix JSON file failed.");
        }
    }

    /**
     * Sends one chunk to start a session, appends chunks while more than a chunk remains, and
     * sends the rest with the commit. For 20,971,520 bytes, the start sends 8,388,608. One append
     * follows because 12,582,912 is more than a chunk, which brings the offset to 16,777,216. The
     * finish then sends the last 4,194,304 bytes.
     */
    private void uploadLargeFile(File file, String dropboxPath) throws IOException {
        long size = file.length();
        long uploaded = 0L;

        String sessionId = null;

        for (int attempts = 0; attempts < CHUNKED_UPLOAD_MAX_ATTEMPTS; attempts++) {
            try {
                try (InputStream in = new FileInputStream(file)) {
                    // Skipping to uploaded lines the reopened stream up with the offset the
                    // session expects.
                    in.skip(uploaded);

                    // Start new upload session if existing session could not be continued.
                    if (sessionId == null) {
                        sessionId = dbxClient.files().uploadSessionStart()
                                .uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE)
                                .getSessionId();

                        // A full chunk is counted, since this path only runs for files larger than
                        // one chunk.
                        uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                    }

                    UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);

                    // Upload chunks.
                    while ((size - uploaded) > CHUNKED_UPLOAD_CHUNK_SIZE) {
                        dbxClient.files().uploadSessionAppendV2(cursor)
                                .uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE);
                        uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;

                        cursor = new UploadSessionCursor(sessionId, uploaded);
                    }

                    // Upload remaining bytes.
                    long remaining = size - uploaded;
                    CommitInfo commitInfo = CommitInfo.newBuilder(dropboxPath)
                            .withMode(WriteMode.ADD)
                            .withClientModified(new Date(file.lastModified()))
                            .build();

                    dbxClient.files().uploadSessionFinish(cursor, commitInfo)
                            .uploadAndFinish(in, remaining);

                    return;
                }

            } catch (RetryException e) {
                try {
                    Thread.sleep(e.getBackoffMillis());
                } catch (InterruptedException ie) {
                    throw new IOException("Interrupted during backoff.");
                }

            } catch (NetworkIOException e) {
                // Continue and retry upload.
            } catch (UploadSessionLookupErrorException e) {
                // The server reports the offset it actually holds, and the next attempt skips to
                // it within the same session.
                if (e.errorValue.isIncorrectOffset()) {
                    uploaded = e.errorValue.getIncorrectOffsetValue().getCorrectOffset();
                } else {
                    throw new IOException("Uploading LanvoNix JSON file failed.");
                }
            } catch (UploadSessionFinishErrorException e) {
                // The finish call wraps the same offset error inside a lookup failure, and it is
                // handled the same way.
                if (e.errorValue.isLookupFailed() && e.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                    uploaded = e.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
                } else {
                    throw new IOException("Uploading LanvoNix JSON file failed.");
                }

            } catch (DbxException e) {
                throw new IOException("Uploading LanvoNix JSON file failed.");
            } catch (IOException e) {
                throw new IOException("Reading LanvoNix JSON file failed.");
            }
        }

        // Reached only after every attempt ended in a retryable error.
        throw new IOException("Maximum number of upload attempts reached.");
    }
}
