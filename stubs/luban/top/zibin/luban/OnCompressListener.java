// Stand-in for top.zibin.luban OnCompressListener: told when a compression starts, and its result file or error.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
