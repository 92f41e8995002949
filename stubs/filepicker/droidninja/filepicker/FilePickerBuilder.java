// Stand-in for droidninja.filepicker FilePickerBuilder: starts FilePickerActivity (the system document picker) for a result; the picked files come back as paths under "SELECTED_DOCS".
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class FilePickerBuilder {

    private final Intent intent = new Intent();
    private final ArrayList<String> extensions = new ArrayList<>();

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setActivityTitle(String title) {
        intent.putExtra(FilePickerActivity.EXTRA_TITLE, title);
        return this;
    }

    /** The title and icon are the picker's own labels; the system picker shows its own. */
    public FilePickerBuilder addFileSupport(String title, String[] fileTypes, int drawable) {
        for (String type : fileTypes) {
            extensions.add(type.startsWith(".") ? type.substring(1) : type);
        }
        return this;
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        intent.putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount);
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        intent.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        return this;
    }

    public void pickFile(Activity context, int requestCode) {
        intent.setClass(context, FilePickerActivity.class);
        intent.putStringArrayListExtra(FilePickerActivity.EXTRA_EXTENSIONS, extensions);
        context.startActivityForResult(intent, requestCode);
    }
}
