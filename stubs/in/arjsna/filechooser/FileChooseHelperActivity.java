// Stand-in for the file chooser library (not served here): a small working version. It asks the system picker
// for an image ("in.arj.fileselectionlib.FILE_TYPE_TO_CHOOSE" = 501) or a video (502) and returns the chosen
// file's absolute path in the ArrayList<String> extra "selected_files". A picked content:// item is first copied
// into the app's cache directory, so the path can be read as a file.
package in.arjsna.filechooser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileChooseHelperActivity extends Activity {

    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;
        int type = getIntent().getIntExtra("in.arj.fileselectionlib.FILE_TYPE_TO_CHOOSE", 501);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType(type == 502 ? "video/*" : "image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, PICK);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK)
            return;
        final Uri uri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || uri == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = toPath(uri);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (path == null) {
                            setResult(RESULT_CANCELED);
                        } else {
                            ArrayList<String> files = new ArrayList<String>();
                            files.add(path);
                            setResult(RESULT_OK, new Intent().putStringArrayListExtra("selected_files", files));
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    private String toPath(Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String name = "picked_" + System.currentTimeMillis();
        Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            if (c.moveToFirst() && c.getString(0) != null)
                name = new File(c.getString(0)).getName();
            c.close();
        }
        File dir = new File(getCacheDir(), "picked");
        dir.mkdirs();
        File out = new File(dir, name);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                os.write(buf, 0, n);
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
