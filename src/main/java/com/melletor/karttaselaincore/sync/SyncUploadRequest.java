/*
 * Uploads a local sync file to the backend in three HTTP steps. First an authorized GET to the URL
 * from SyncHelper.getAccountToken() returns JSON with an upload URL and an upload id. The file
 * bytes then go by PUT to that upload URL, and an authorized GET to the same base URL plus
 * "/done/" and the id completes the upload. The steps must run in this order because the last two
 * use values from the first response, and the upload id is saved through SettingsStore between the
 * PUT and the done call. A non-200 status or a parse failure ends the method early with a failure
 * result, while I/O errors become NetworkError.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.util.Log;

import com.melletor.karttaselaincore.backend.BackendRequest;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.json.SyncUploadResponse;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.core.SettingsStore;

public class SyncUploadRequest extends BackendRequest {

    /**
     * Used for the connection helper and for saving the pending upload id; the perform parameter
     * of the same name is used only to read the auth token.
     */
    private Context context;
    private File file;

    public SyncUploadRequest(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public BackendResult perform(Context context) {
        Log.d("Test", "Uploading sync JSON file " + file.getAbsolutePath());


        HttpURLConnection urlConnection = null;

        try {
            // Request the upload details from the server
            String url = SyncHelper.getAccountToken();
            // getHttpUrlConnection and CONNECTION_TIMEOUT_MILLISECONDS come from BackendRequest;
            // the same setup is repeated for the done call below.
            urlConnection = getHttpUrlConnection(this.context, url);
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            // The token header is sent on both server calls but not on the PUT to the upload URL.
            urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            // A non-200 status returns whatever getErrorResponse builds from this connection; the
            // finally block still disconnects it.
            if (responseCode != 200)
                return getErrorResponse(urlConnection);

            // The response should be a JSON with the upload details
            String responseText = getResponseBody(urlConnection);
            // The first connection is closed here because urlConnection is reassigned to the PUT
            // connection below.
            urlConnection.disconnect();

            SyncUploadResponse uploadTokenResponse;
            try {
                Gson gson = new Gson();
                // Any exception from Gson, such as malformed JSON, maps to Failed rather than
                // NetworkError.
                uploadTokenResponse = gson.fromJson(responseText, SyncUploadResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                return BackendResult.Failed;
            }

            // The response object is {'sync_upload_url', 'sync_upload_id', ...}
            
            // Start actual file upload
            URL url2 = new URL(uploadTokenResponse.sync_upload_url);
            // The connection to the upload URL is wrapped by Firebase Performance instrumentation
            // and cast to HttpsURLConnection.
            urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url2.openConnection());
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("PUT");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type", "text/plain");

            DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());
            InputStream fileInputStream = new FileInputStream(file);

            try {
                // Copies the file in 4096-byte chunks until read returns -1, so a 10000-byte file
                // is written as 4096, 4096 and 1808 bytes; the file stream is closed even if a
                // write throws.
                byte[] buffer = new byte[4096];
                int count = fileInputStream.read(buffer);
                while (count != -1) {
                    request.write(buffer, 0, count);
                    count = fileInputStream.read(buffer);
                }
            } finally {
                fileInputStream.close();
            }
            request.flush();
            request.close();

            // Reading the status code completes the PUT; a non-200 status here returns plain
            // Failed, unlike the two server calls, which use getErrorResponse.
            responseCode = urlConnection.getResponseCode();
            urlConnection.disconnect();
            if (responseCode != 200)
                return BackendResult.Failed;

            // Sync file is now uploaded, tell the server that the upload is done

            SettingsStore.setPendingSyncUploadId(this.context, uploadTokenResponse.sync_upload_id);

            // For an upload id of 42 this becomes the base URL followed by "/done/42".
            url = SyncHelper.getAccountToken() + "/done/" + uploadTokenResponse.sync_upload_id;
            urlConnection = getHttpUrlConnection(this.context, url);
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));

            urlConnection.connect();
            responseCode = urlConnection.getResponseCode();
            if (responseCode != 200)
                return getErrorResponse(urlConnection);

        } catch (SocketTimeoutException socketTimeoutException) {
            return BackendResult.NetworkError;
        } catch(IOException e){
            return BackendResult.NetworkError;
        } finally {
            // Disconnects whichever connection was assigned last, including after the early
            // returns inside the try.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // Reached only after all three calls answered 200.
        return BackendResult.Success;
    }
}
