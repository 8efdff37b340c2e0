/*
 * A Runnable whose step picks its work. Step 0 makes sure the bundled "resources" asset folder is
 * unpacked under the app files directory, keyed by a stamp built from the version code and last
 * update time. It then posts the resulting path with the context to the main thread. Step 1 only
 * hands step 2 to a new single-thread executor. Step 2 writes the app's baseline profile.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstaller;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import pool.PoolUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ResourceExtractor implements Runnable {
    public final int step;
    public final Context context;

    public ResourceExtractor(Context context, int step) {
        this.step = step;
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            switch (this.step) {
                case 0: {
                    Intrinsics.checkNotNull(context);
                    File resourceDir = new File(context.getFilesDir(), "mygo-resources");
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    File versionFile = new File(resourceDir, ".version");
                    // The stamp is "<versionCode>-<lastUpdateTime>"; for example, code 42 with
                    // update time 5000 gives "42-5000". An app update changes it and forces
                    // re-extraction.
                    String version = (Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode)
                            + "-" + packageInfo.lastUpdateTime;
                    Charset charset = Charsets.UTF_8;
                    String absolutePath = null;
                    // The extracted resources are reused while the stored version stamp matches the installed app.
                    if (versionFile.exists()) {
                        InputStreamReader reader = new InputStreamReader(new FileInputStream(versionFile), charset);
                        String storedVersion;
                        try {
                            StringWriter writer = new StringWriter();
                            char[] buffer = new char[8192];
                            // Reads the whole stamp file into memory in 8 KB pieces.
                            for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                                writer.write(buffer, 0, read);
                            }
                            storedVersion = writer.toString();
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(reader, e);
                            throw e;
                        }
                        reader.close();
                        // The match is exact, so any difference, even whitespace, leaves the path
                        // null and forces extraction.
                        if (storedVersion.equals(version)) {
                            absolutePath = resourceDir.getAbsolutePath();
                        }
                    }
                    if (absolutePath == null) {
                        // Remove the old contents bottom-up before extracting again.
                        Iterator<File> walk = FilesKt.walkBottomUp(resourceDir).iterator();
                        boolean deleted = true;
                        while (walk.hasNext()) {
                            File child = walk.next();
                            // A file that is already missing counts as deleted.
                            deleted = (child.delete() || !child.exists()) && deleted;
                        }
                        // The directory must exist before extraction writes into it.
                        resourceDir.mkdirs();
                        PoolUtils.extractFolder(context, "resources", resourceDir);
                        // The new stamp is written only after extractFolder returns without
                        // throwing.
                        FileOutputStream stream = new FileOutputStream(versionFile);
                        try {
                            stream.write(version.getBytes(charset));
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(stream, e);
                            throw e;
                        }
                        stream.close();
                        absolutePath = resourceDir.getAbsolutePath();
                    }
                    // The follow-up runs on the main thread with the path, whether it was reused
                    // or freshly extracted.
                    new Handler(Looper.getMainLooper()).post(new HostTask(absolutePath, context, 3));
                    return;
                }
                case 1:
                    // Runs the next step on a single background thread.
                    new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                            .execute(new ResourceExtractor(this.context, 2));
                    return;
                default: {
                    ProfileInstaller.writeProfile(this.context);
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions such as IOException or NameNotFoundException leave run,
            // whose signature declares none.
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
