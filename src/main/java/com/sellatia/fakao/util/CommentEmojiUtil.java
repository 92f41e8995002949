/*
 * Turns comment text into a SpannableString in which each bracketed emoji tag is drawn as an
 * image. Tags are found with a regex and the name inside is looked up through
 * AssetsUtil.getEmojiNoblank; tags whose image cannot be loaded stay as plain text.
 */
package com.sellatia.fakao.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentEmojiUtil {

    /**
     * Matches '[' followed by one or more CJK ideographs or ASCII letters and then ']', for
     * example [smile]; digits, spaces or empty brackets do not match.
     */
    private static final String EMOJI="\\[[\\u4e00-\\u9fa5a-zA-Z]+]";

    public static SpannableString getEmojiString(Context context, String textString, float emotionSize) {
        SpannableString spannableString;
        // Null or empty input yields an empty string with no spans rather than null.
        if(TextUtils.isEmpty(textString)){
            spannableString = new SpannableString("");
        }else {
            spannableString = new SpannableString(textString);
            Pattern pattern = Pattern.compile(EMOJI);
            Matcher matcher = pattern.matcher(spannableString);
            boolean result = matcher.find();
            while (result) {
                // The brackets are stripped so that only the tag name is used as the asset file
                // name.
                Drawable drawable = AssetsUtil.getEmojiNoblank(context, matcher.group().replace("[", "").replace("]", ""), emotionSize);
                if (drawable != null) {
                    // The bounds use the width for both sides, which gives a square box sized from
                    // the scaled bitmap.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicWidth());
                    ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
                    // With INCLUSIVE_EXCLUSIVE, text inserted at the tag's start joins the span,
                    // while text inserted at its end does not.
                    spannableString.setSpan(imageSpan, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                result = matcher.find();
            }
        }
        return spannableString;
    }


}
