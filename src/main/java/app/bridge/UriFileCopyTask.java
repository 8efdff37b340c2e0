/*
 * Copies a local file into a content URI on whichever thread runs it, then reports the outcome
 * under the request id. The output stream is opened first, and a failure there is dispatched as an
 * error message built from an empty list and the exception text. On success both streams are
 * closed in order. A message carrying a resource name derived from the URI and an empty error
 * string then goes out through the native event call.
 */
package app.bridge;

import android.net.Uri;
import android.os.Looper;

import dev.mygo.MyGoNative;

import checks.ThreadHelper;
import dispatch.MessageDispatcher;
import lists.EmptyLists;
import pool.PoolUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public final class UriFileCopyTask implements Runnable {
    public final Uri uri;
    public final long requestId;
    public final String filePath;

    public UriFileCopyTask(Uri uri, long requestId, String filePath) {
        this.uri = uri;
        this.requestId = requestId;
        this.filePath = filePath;
    }

    @Override
    public final void run() {
        Uri uri = this.uri;
        long requestId = this.requestId;
        String filePath = this.filePath;
        OutputStream outputStream;
        try {
            // A null stream from the resolver fails the check and throws, so it takes the same
            // error path as a failed open.
            outputStream = AppHolder.getAppContext().getContentResolver().openOutputStream(uri);
            ThreadHelper.checkNotNull(outputStream);
        } catch (Exception e) {
            MessageDispatcher.dispatch(Looper.myLooper(), PoolUtils.buildMessage(requestId, EmptyLists.EMPTY, e.toString()));
            return;
        }
        try {
            // Both streams are closed on failure, with the close error kept as suppressed.
            try {
                FileInputStream fileInputStream = new FileInputStream(new File(filePath));
                try {
                    PoolUtils.copyStream(fileInputStream, outputStream);
                } catch (Throwable th) {
                    PoolUtils.closeSuppressed(fileInputStream, th);
                    throw th;
                }
                fileInputStream.close();
            } catch (Throwable th) {
                PoolUtils.closeSuppressed(outputStream, th);
                throw th;
            }
            outputStream.close();
            String name = PoolUtils.toResourceName(uri.toString());
            // The second argument tells the native side whether this report is sent from the main
            // looper's thread.
            MyGoNative.event(PoolUtils.buildMessage(requestId, name, ""), ThreadHelper.areEqual(Looper.myLooper(), Looper.getMainLooper()));
        } catch (Exception e) {
            // Failures after the output stream opened, including close errors, are reported like
            // an open failure. Throwables that are not Exceptions still propagate out of run.
            MessageDispatcher.dispatch(Looper.myLooper(), PoolUtils.buildMessage(requestId, EmptyLists.EMPTY, e.toString()));
        }
    }
}
