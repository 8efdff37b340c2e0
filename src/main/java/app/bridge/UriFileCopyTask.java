/*
 * Copies a local file into a content URI on whichever thread runs it, then reports the outcome
 * under the request id. The output stream is opened first, and a failure there is dispatched as an
 * error message built from an empty list and the exception text. On success both streams are
 * closed in order. A message carrying the URI as the one file and an empty error string then goes
 * out through the native event call.
 */
package app.bridge;

import android.net.Uri;
import android.os.Looper;

import dev.mygo.MyGoNative;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import messaging.MessageDispatcher;
import support.HostSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;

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
        OutputStream outputStream;
        try {
            // A null stream from the resolver fails the check and throws, so it takes the same
            // error path as a failed open.
            outputStream = HostBridge.app.getContentResolver().openOutputStream(uri);
            Intrinsics.checkNotNull(outputStream);
        } catch (Exception e) {
            MessageDispatcher.dispatch(Looper.myLooper(), HostSupport.INSTANCE.filesReply(requestId, CollectionsKt.emptyList(), e.toString()));
            return;
        }
        try {
            // Both streams are closed on failure, with the close error kept as suppressed.
            try {
                FileInputStream fileInputStream = new FileInputStream(new File(filePath));
                try {
                    ByteStreamsKt.copyTo(fileInputStream, outputStream, 8192);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileInputStream, th);
                    throw th;
                }
                fileInputStream.close();
            } catch (Throwable th) {
                CloseableKt.closeFinally(outputStream, th);
                throw th;
            }
            outputStream.close();
            List<String> paths = CollectionsKt.listOf(uri.toString());
            // The second argument tells the native side whether this report is sent from the main
            // looper's thread.
            MyGoNative.event(HostSupport.INSTANCE.filesReply(requestId, paths, ""), Looper.myLooper() == Looper.getMainLooper());
        } catch (Exception e) {
            // Failures after the output stream opened, including close errors, are reported like
            // an open failure. Throwables that are not Exceptions still propagate out of run.
            MessageDispatcher.dispatch(Looper.myLooper(), HostSupport.INSTANCE.filesReply(requestId, CollectionsKt.emptyList(), e.toString()));
        }
    }
}
