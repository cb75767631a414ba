/*
 * Extracts a fixed-name zip from the public Downloads folder into the app's files dir. Progress is
 * published as a fraction, which onProgressUpdate shows as a percentage toast. On success the zip
 * is deleted, along with a fixed-name apk beside it if present. doInBackground returns null or the
 * exception text, and onPostExecute shows it in a toast.
 */
package app.books;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractTask extends AsyncTask {

    public String downloadDir;
    public Context context;
    /**
     * One toast is reused, so each update replaces its text instead of queueing new toasts.
     */
    public Toast progressToast;

    public ZipExtractTask(Context context) {
        this.context = context;
        // The Downloads directory on shared external storage, fixed when the task is constructed.
        this.downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public Object doInBackground(Object[] params) {
        String error = null;
        // Entries land relative to the files dir root, e.g. an entry a/b.txt becomes
        // <files>/a/b.txt.
        final String destDir = context.getFilesDir().getAbsolutePath();
        File zipFile = new File(downloadDir + "/epidruchnykyukr_books.zip");
        try {
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zipIS = new ZipInputStream(fis);
            ZipEntry zentry;
            long unzippedBytes = 0L;
            while ((zentry = zipIS.getNextEntry()) != null) {
                if (!zentry.isDirectory()) {
                    // Names that resolve outside destDir abort the whole extraction with an
                    // IOException.
                    File entryFile = entryFile(destDir, zentry.getName());
                    BookController.ensureDirectory(entryFile.getParent());
                    FileOutputStream fileOS = new FileOutputStream(entryFile);
                    // A 4 MiB buffer, allocated again for each entry.
                    byte[] bufferZip = new byte[1024 * 1024 * 4];
                    int read;
                    while ((read = zipIS.read(bufferZip)) != -1) {
                        fileOS.write(bufferZip, 0, read);
                    }
                    zipIS.closeEntry();
                    fileOS.close();
                    entryFile.setReadable(true, false);
                } else {
                    BookController.ensureDirectory(entryFile(destDir, zentry.getName()).getPath());
                }
                long currentEntryCompressedSize = zentry.getCompressedSize();
                unzippedBytes = unzippedBytes + currentEntryCompressedSize;
                // The fraction of compressed bytes done, from 0 to 1, e.g. 30,000,000 of
                // 120,000,000 gives 0.25.
                publishProgress(new Double[]{1d * unzippedBytes / zipFile.length()});
            }
            zipIS.close();
            // Reached only after every entry is written; the results of the deletes are not
            // checked.
            zipFile.delete();
            File apkToDelete = new File(downloadDir + "/EPidruchnykyUkr_obf.apk");
            if (apkToDelete.exists()){
                apkToDelete.delete();
            }
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            error = e.toString();
        }
        return error;
    }

    /**
     * The canonical target must be base itself or lie inside it; anything else is refused.
     */
    private static File entryFile(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
        return target;
    }

    @Override
    public void onPostExecute(Object result) {
        String message = (String) result;
        if (message == null) {
            Toast.makeText(context,
                    "Розпаковку завершено", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context,
                    "Результат розпаковки " + message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        // 0.25 is shown as 25%; the cast matches the Double arrays published above.
        String message = "Розпаковка архіву " + (int) (((Double[]) values)[0] * 100) + "%";
        if (progressToast == null) {
            progressToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            progressToast.setText(message);
        }
        progressToast.show();
    }
}
