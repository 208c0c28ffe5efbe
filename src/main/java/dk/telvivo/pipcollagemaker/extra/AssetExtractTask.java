/*
 * Copies a zip asset into the cache folder on a background thread, opens it with the given
 * password and extracts it into AppUtils.cacheFile. Then, on the main thread, it calls the
 * callback if extraction worked. cacheFile must be set before execute. The copied zip is deleted
 * in the finally block, on success and on failure alike.
 */
package dk.telvivo.pipcollagemaker.extra;

import android.content.Context;
import android.os.AsyncTask;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extracts a password-protected zip from the assets into AppUtils.cacheFile. The callback runs on
 * the main thread, and only when extraction succeeded.
 */
public class AssetExtractTask extends AsyncTask<Void, Void, Boolean> {

    public interface ExtractCallback {
        void onExtractionFinished();
    }

    private final Context context;
    private final String assetName;
    private final String password;
    private final ExtractCallback callback;

    public AssetExtractTask(Context context, String assetName, String password, ExtractCallback callback) {
        this.context = context;
        this.assetName = assetName;
        this.password = password;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // zip4j reads from a file, so the asset is copied out first.
        File zip = new File(context.getCacheDir(), assetName);
        try {
            InputStream in = context.getAssets().open(assetName);
            OutputStream out = new FileOutputStream(zip);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            new ZipFile(zip, password.toCharArray()).extractAll(AppUtils.cacheFile.getPath());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs after both the success and the failure return, so the cache copy never outlives
            // the task.
            zip.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean extracted) {
        // A failure only prints a stack trace, so the caller learns of it only because the
        // callback never arrives.
        if (extracted) {
            callback.onExtractionFinished();
        }
    }
}
