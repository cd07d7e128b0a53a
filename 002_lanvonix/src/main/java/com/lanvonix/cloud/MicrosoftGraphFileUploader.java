/*
 * Uploads a file to the app folder of the signed-in user's OneDrive through Microsoft Graph and
 * returns an anonymous download link. init builds a Graph client whose token provider signs in
 * through the browser with a local redirect. No token file is kept, so resetAuthentication has
 * nothing to clear. uploadFile sends small files in one PUT and larger ones through an upload
 * session, then creates an anonymous view link and turns it into a download URL.
 */
package com.lanvonix.cloud;

import com.azure.identity.InteractiveBrowserCredential;
import com.azure.identity.InteractiveBrowserCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCreateLinkParameterSet;
import com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.microsoft.graph.models.DriveItemUploadableProperties;
import com.microsoft.graph.models.Permission;
import com.microsoft.graph.models.SharingLink;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.tasks.LargeFileUploadResult;
import com.microsoft.graph.tasks.LargeFileUploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import okhttp3.Request;

public class MicrosoftGraphFileUploader extends CloudFileUploader {
    /**
     * Delegated permissions requested at sign-in, for the user's files and for the app folder.
     */
    private static final List<String> SCOPES = Arrays.asList("Files.ReadWrite", "Files.ReadWrite.AppFolder");

    // Files larger than this number of bytes must be uploaded using multiple separate calls.
    private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 4L << 20; // Default: 4 MB

    /**
     * Stays null until init succeeds; uploadFile refuses to run while it is null.
     */
    private GraphServiceClient<Request> graphClient;

    public MicrosoftGraphFileUploader(String appName, String appId) {
        super(appName, appId);
    }

    @Override
    public void init() throws IOException {
        try {
            // Create a new authentication provider.
            InteractiveBrowserCredential interactiveBrowserCredential = new InteractiveBrowserCredentialBuilder()
                    .tenantId("common")
                    .clientId(appId)
                    .redirectUrl("http://localhost:8765")
                    .build();

            TokenCredentialAuthProvider tokenCredentialAuthProvider = new TokenCredentialAuthProvider(SCOPES, interactiveBrowserCredential);

            graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredentialAuthProvider).buildClient();
        } catch (Exception e) {
            // Authorization failed or graph client could not be built.
            throw new IOException("Error while connecting to Microsoft OneDrive: Authorization failed.");
        }
    }

    @Override
    public void resetAuthentication() throws IOException {
        // NOP
    }

    @Override
    public String uploadFile(File file) throws IOException {
        try {
            // Check whether connection to Microsoft OneDrive has been established.
            if (graphClient == null)
                throw new IOException("Connection to Microsoft OneDrive has not been initialized.");

            // Upload file to Microsoft OneDrive.
            String downloadLink;

            try {
                // Upload file.
                DriveItem driveItem;

                // With 4L << 20 = 4,194,304 bytes, a file of exactly that size goes in a single
                // PUT, and one byte more takes the session path.
                if (file.length() <= CHUNKED_UPLOAD_CHUNK_SIZE) {
                    driveItem = uploadSmallFile(file);
                } else {
                    driveItem = uploadLargeFile(file);
                }

                // Create link to uploaded file in Microsoft OneDrive.
                Permission permission = graphClient.me().drive().items(driveItem.id)
                        .createLink(DriveItemCreateLinkParameterSet.newBuilder()
                                .withType("view")
                                .withScope("anonymous")
                                .withExpirationDateTime(null)
                                .withPassword(null)
                                .withMessage(null)
                                .build())
                        .buildRequest()
                        .post();

                SharingLink link = permission.link;
                String sharingUrl = link.webUrl;

                if (sharingUrl.contains("1drv.ms")) {
                    // If the sharing URL points to a shortened 1drv.ms link,
                    // then create a download URL through the OneDrive shares API.
                    String base64Value = Base64.getUrlEncoder().encodeToString(link.webUrl.getBytes());
                    String encodedUrl = "u!" + base64Value.replaceAll("[=]+$", "").replace("/", "_").replace("+", "-");
                    downloadLink = "https://api.onedrive.com/v1.0/shares/" + encodedUrl + "/root/content";
                } else {
                    // Otherwise append the "download=1" parameter to the sharing URL.
                    downloadLink = link.webUrl + (link.webUrl.contains("?") ? "&" : "?") + "download=1";
                }


            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException("Uploading LanvoNix JSON file failed.");
            }

            return downloadLink;
        } catch (IOException e) {
            throw new IOException("Error while uploading file to Microsoft OneDrive: " + e.getMessage());
        }
    }

    private DriveItem uploadSmallFile(File file)
            throws IOException {
        // Reads the whole file into memory, which the caller limits to 4 MB.
        byte[] fileContent = Files.readAllBytes(file.toPath());

        DriveItem driveItem = graphClient
                .me()
                .drive()
                .special("approot")
                .children(file.getName())
                .content()
                .buildRequest()
                .put(fileContent);

        return driveItem;
    }

    private DriveItem uploadLargeFile(File file)
            throws IOException {
        // Empty properties leave the session's name-conflict handling at the service default.
        DriveItemCreateUploadSessionParameterSet uploadParams = DriveItemCreateUploadSessionParameterSet.newBuilder()
                .withItem(new DriveItemUploadableProperties()).build();

        UploadSession uploadSession = graphClient.me().drive().special("approot").children(file.getName())
                .createUploadSession(uploadParams)
                .buildRequest()
                .post();

        // The stream is closed in the finally block whether the upload succeeds or throws.
        InputStream fileStream = new FileInputStream(file);
        DriveItem driveItem;
        try {
            long streamSize = file.length();
            LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<DriveItem>(uploadSession, graphClient, fileStream, streamSize, DriveItem.class);

            // The task sends the stream in pieces to the session URL and returns the item created
            // once the last piece arrives.
            LargeFileUploadResult<DriveItem> largeFileUploadResult = largeFileUploadTask.upload(0, null, null);

            driveItem = largeFileUploadResult.responseBody;
        } finally {
            fileStream.close();
        }

        return driveItem;
    }
}
