/*
 * Builds a paged emoji picker from asset images and swaps it with the soft keyboard through the
 * shared Panel helper. init lists the PNG files, splits their names into pages of PAGE_SIZE, and
 * createPage turns each page into a seven-column grid whose extra last cell is the delete key.
 * Taps go to the listener set with setListener, either as an emoji name or as a delete.
 * connectView must run before showEmojiView or hideEmojiView, because Panel uses the input box and
 * content view stored there.
 */
package com.sellatia.fakao.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.fragment.im.EmojiFragment;
import com.sellatia.fakao.util.AssetsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Emoji panel under the chat input, in place of the keyboard. The emojis are the images in
 * assets/emoji (the same ones CommentEmojiUtil shows for "[name]"), 20 a page with a delete key.
 */
public class EmojiView extends LinearLayout {
    /**
     * Emojis per page, not counting the delete cell, so a full page holds PAGE_SIZE + 1 cells.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Read at tap time, so it can be set or replaced after the pages are built. While it is null,
     * taps do nothing.
     */
    private EmojiFragment.OnEmojiClickListener listener;
    /**
     * Panel code is shared with the other chat panels; it receives this view as the one it shows
     * and hides.
     */
    private final Panel panel = new Panel(this);

    public EmojiView(Context context) {
        super(context);
        init();
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Starts hidden; only showEmojiView makes it visible.
        setVisibility(GONE);
        LayoutInflater.from(getContext()).inflate(R.layout.view_emoji, this, true);
        List<String> names = new ArrayList<>();
        try {
            String[] files = getContext().getAssets().list("emoji");
            if (files != null) {
                // Sorting makes the on-screen order follow the file names.
                Arrays.sort(files);
                for (String file : files) {
                    if (file.endsWith(".png")) {
                        // Drops the four-character ".png" suffix. A file "smile.png" yields
                        // "smile", which is the name the listener and AssetsUtil.getEmoji receive.
                        names.add(file.substring(0, file.length() - 4));
                    }
                }
            }
        } catch (IOException e) {
            // If listing fails, the names stay empty and the panel still builds, with one page
            // holding only the delete key.
            e.printStackTrace();
        }
        final List<View> pages = new ArrayList<>();
        // The i == 0 term forces at least one page, even when there are no names. With 45 names, i
        // takes the values 0, 20 and 40, giving pages of 20, 20 and 5 emojis; Math.min clips the
        // last subList to the end of the list.
        for (int i = 0; i == 0 || i < names.size(); i += PAGE_SIZE) {
            pages.add(createPage(names.subList(i, Math.min(i + PAGE_SIZE, names.size()))));
        }
        ((ViewPager) findViewById(R.id.emoji_pager)).setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page view itself is the key object returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are built once and reused, so each instantiateItem adds the same View
                // instance. destroyItem must remove it again, because a view that still has a
                // parent cannot be added a second time.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    private View createPage(final List<String> names) {
        // The icon size is 28 dp in pixels, for example 84 px at density 3. Each cell gets a
        // minimum height of one and a half times that, 126 px.
        final int size = (int) (28 * getResources().getDisplayMetrics().density);
        GridView gridView = new GridView(getContext());
        gridView.setNumColumns(7);
        gridView.setGravity(Gravity.CENTER);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // One cell more than the page's names, because the last position is the delete
                // key.
                return names.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                // The delete cell has no name, so it yields null.
                return position < names.size() ? names.get(position) : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The delete key is a text cell rather than an image. It gets the same minimum
                // height as the image cells so the grid rows line up.
                if (position == names.size()) {
                    TextView delete = new TextView(getContext());
                    delete.setText("删除");
                    delete.setGravity(Gravity.CENTER);
                    delete.setMinHeight(size + size / 2);
                    return delete;
                }
                ImageView img = new ImageView(getContext());
                img.setMinimumHeight(size + size / 2);
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setImageDrawable(AssetsUtil.getEmoji(getContext(), names.get(position), size));
                return img;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener == null) {
                    return;
                }
                // Uses the same position test as getView: the delete cell calls onDelete and every
                // other cell passes its emoji name.
                if (position == names.size()) {
                    listener.onDelete();
                } else {
                    listener.onClick(names.get(position));
                }
            }
        });
        return gridView;
    }

    public void setListener(EmojiFragment.OnEmojiClickListener listener) {
        this.listener = listener;
    }

    public void connectView(EditText editText, View contentLayout) {
        panel.connect(editText, contentLayout);
    }

    public void showEmojiView(Activity activity) {
        panel.show(activity);
    }

    public void hideEmojiView(Activity activity, boolean showKeyboard) {
        panel.hide(activity, showKeyboard);
    }

    /**
     * Swaps a panel below the chat input with the soft keyboard. The content above is held at its
     * height during the swap, so the message list does not jump, then released. Its own height
     * and weight are kept in a tag on the content view, which all panels of the screen share.
     */
    static class Panel {
        private final View view;
        private EditText editText;
        private View content;

        Panel(View view) {
            this.view = view;
        }

        /**
         * Must be called before show or hide, since both dereference editText and content.
         */
        void connect(EditText editText, View content) {
            this.editText = editText;
            this.content = content;
        }

        void show(Activity activity) {
            // Order matters here. The content is pinned before the keyboard is hidden and released
            // only after a delay, so the resize caused by the keyboard leaving happens while the
            // height is fixed.
            lockContent();
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(editText.getWindowToken(), 0);
            view.setVisibility(VISIBLE);
            unlockContent();
        }

        void hide(Activity activity, boolean showKeyboard) {
            // If the panel is already hidden, nothing happens, even when showKeyboard is true.
            if (view.getVisibility() != VISIBLE) {
                return;
            }
            // Without the keyboard there is nothing to swap in, so the panel is simply hidden and
            // the content may grow at once.
            if (!showKeyboard) {
                view.setVisibility(GONE);
                return;
            }
            lockContent();
            view.setVisibility(GONE);
            // The input box takes focus first so that the keyboard opens for it.
            editText.requestFocus();
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(editText, 0);
            unlockContent();
        }

        private void lockContent() {
            // Returns early in two cases. If another panel's lock is still in place, the first
            // saved values are kept rather than overwritten with the pinned ones. If the content
            // has not been laid out yet, pinning it to height 0 would hide it.
            if (content.getTag(R.id.w_content_lock) != null || content.getHeight() == 0) {
                return;
            }
            ViewGroup.LayoutParams params = content.getLayoutParams();
            // LayoutParams here is LinearLayout.LayoutParams, inherited through EmojiView. Other
            // parent types have no weight, so 0 is stored for them.
            float weight = params instanceof LayoutParams ? ((LayoutParams) params).weight : 0;
            // Saves {height, weight}. For example, height 0 and weight 1 with a measured height of
            // 1200 px stores {0, 1} and pins the content at 1200 px with weight 0; unlock later
            // restores 0 and 1.
            content.setTag(R.id.w_content_lock, new float[]{params.height, weight});
            params.height = content.getHeight();
            // The weight is zeroed too; otherwise the LinearLayout would still hand out extra
            // space by weight and the fixed height would not hold.
            if (params instanceof LayoutParams) {
                ((LayoutParams) params).weight = 0;
            }
            content.setLayoutParams(params);
        }

        private void unlockContent() {
            // Posted on the input box with a 200 ms delay, giving the keyboard and panel change
            // time to settle before the content is released.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    float[] saved = (float[]) content.getTag(R.id.w_content_lock);
                    // A null tag means the lock never took or another panel's unlock already
                    // restored it.
                    if (saved == null) {
                        return;
                    }
                    // The tag is cleared before restoring so the next lockContent can save fresh
                    // values.
                    content.setTag(R.id.w_content_lock, null);
                    ViewGroup.LayoutParams params = content.getLayoutParams();
                    params.height = (int) saved[0];
                    if (params instanceof LayoutParams) {
                        ((LayoutParams) params).weight = saved[1];
                    }
                    content.setLayoutParams(params);
                }
            }, 200);
        }
    }
}
