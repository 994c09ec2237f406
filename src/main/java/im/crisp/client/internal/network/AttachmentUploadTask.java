/*
 * Streams an InputStream to a URL with an HTTP PUT on its own thread, copying in 8 KB chunks. It
 * reports success for any 2xx status and passes every other status to onError. cancel sets a flag
 * that is checked between chunks and can also interrupt the thread. An I/O error reports 499 if
 * the upload was cancelled and 0 otherwise.
 */
package im.crisp.client.internal.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Puts a file to the upload address the server signed for it, on its own thread, and tells the
 * listener how it went: the HTTP status on failure, 499 when cancelled.
 */
public final class AttachmentUploadTask extends Thread {

    public interface UploadListener {
        void onSuccess();

        void onError(int status);
    }

    private final URL uploadUrl;
    private final String mimeType;
    private final InputStream data;
    private final UploadListener listener;
    private volatile boolean cancelled;

    public AttachmentUploadTask(URL uploadUrl, String mimeType, InputStream data, UploadListener listener) {
        this.uploadUrl = uploadUrl;
        this.mimeType = mimeType;
        this.data = data;
        this.listener = listener;
    }

    public void cancel(boolean interrupt) {
        cancelled = true;
        if (interrupt) interrupt();
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) uploadUrl.openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", mimeType);
            // Both streams are closed when the block is left, including on the early return after
            // a cancel.
            try (OutputStream out = connection.getOutputStream(); InputStream in = data) {
                byte[] buffer = new byte[8192];
                // The loop runs while read returns bytes; -1 at the end of the stream stops it.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled) {
                        listener.onError(499);
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            }
            int status = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 / 100 is 2, a success, and 404 / 100
            // is 4, an error.
            if (status / 100 == 2) {
                listener.onSuccess();
            } else {
                listener.onError(status);
            }
        } catch (IOException e) {
            listener.onError(cancelled ? 499 : 0);
        }
    }
}
