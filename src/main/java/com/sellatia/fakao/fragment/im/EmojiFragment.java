package com.sellatia.fakao.fragment.im;

/**
 * The emoji panel's listener type. The panel itself, its pages of emojis and the delete key, is
 * widget/EmojiView, which reports to the chat screen through this interface.
 */
public class EmojiFragment {

    public interface OnEmojiClickListener {
        /**
         * An emoji was picked, by its name in assets/emoji.
         */
        void onClick(String emoji);

        /**
         * The delete key was pressed.
         */
        void onDelete();
    }
}
