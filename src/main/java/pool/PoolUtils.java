/*
 * Helpers shared by the bridge: unpacking a folder of the app's assets.
 */
package pool;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PoolUtils {
    private PoolUtils() {
    }

    /**
     * Copies the asset folder at path, with everything under it, into target. A name that lists
     * children is a folder; any other is opened as a file, and one that cannot be opened is an
     * empty folder.
     */
    public static void extractFolder(Context context, String path, File target) throws IOException {
        AssetManager assets = context.getAssets();
        String[] names = assets.list(path);
        if (names == null) return;
        target.mkdirs();
        for (String name : names) {
            String child = path + "/" + name;
            File out = new File(target, name);
            String[] grandChildren = assets.list(child);
            if (grandChildren != null && grandChildren.length > 0) {
                extractFolder(context, child, out);
                continue;
            }
            try (InputStream input = assets.open(child); OutputStream output = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                    output.write(buffer, 0, read);
                }
            } catch (FileNotFoundException e) {
                out.mkdirs();
            }
        }
    }
}
