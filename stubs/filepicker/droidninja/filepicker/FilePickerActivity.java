// Stand-in for droidninja.filepicker's picker screen: opens the system document picker and hands the picked files back as local paths under "SELECTED_DOCS" (content uris are copied into the cache first).
package droidninja.filepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FilePickerActivity extends Activity {

    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MAX_COUNT = "maxCount";
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_EXTENSIONS = "extensions";
    static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, Integer.MAX_VALUE);
        if (savedInstanceState == null) {
            List<String> types = new ArrayList<>();
            ArrayList<String> extensions = getIntent().getStringArrayListExtra(EXTRA_EXTENSIONS);
            if (extensions != null) {
                for (String extension : extensions) {
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (type != null) {
                        types.add(type);
                    }
                }
            }
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            if (!types.isEmpty()) {
                pick.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[types.size()]));
            }
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
            startActivityForResult(pick, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            // Any uris beyond maxCount are dropped here because the system picker cannot enforce
            // the limit. The library's picker screen instead stops the user from selecting more
            // than maxCount files.
            if (paths.size() < maxCount) {
                paths.add(toPath(uri));
            }
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(KEY_SELECTED_DOCS, paths));
        finish();
    }

    /** A file uri's own path, or a copy of the content under its display name; null if it cannot be read. */
    private String toPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = "file";
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // The paths returned for content uris point to copies in this app's cache, not to the
        // original files. The library's picker returns the files' own paths, so in this stub,
        // changing or deleting a returned file leaves the original untouched.
        File dir = new File(getCacheDir(), "picked/" + System.nanoTime());
        dir.mkdirs();
        File out = new File(dir, name);
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream os = new FileOutputStream(out);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
            in.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return out.getPath();
    }
}
