/*
 * Converts question-type and question-origin codes to their display labels and back, scales
 * TextViews by the user's chosen text-size level, and grades an answer string against the correct
 * one. The text-size level read from SharedPreferencesUtil sets both the font scale and the line
 * spacing. Answers are compared as comma-separated option lists.
 */
package com.sellatia.fakao.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

public class TopicPropertiesUtil {

    /**
     * Codes 1 to 5 map to the five type labels. Any other code, including 0, returns the default
     * "未知".
     */
    public static String topicTypeToString(int topicType){
        String topicTypeText = "未知";
        switch (topicType){
            case 1:
                topicTypeText = "单选";
                break;
            case 2:
                topicTypeText = "多选";
                break;
            case 3:
                topicTypeText = "不定项";
                break;
            case 4:
                topicTypeText = "判断";
                break;
            case 5:
                topicTypeText = "填空";
                break;
        }
        return topicTypeText;
    }

    /**
     * Inverse of topicTypeToString: an unrecognized label returns 0. A null argument throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public static int topicStringToType(String topicTypeString){
        int type = 0;
        switch (topicTypeString){
            case "单选":
                type = 1;
                break;
            case "多选":
                type = 2 ;
                break;
            case "不定项":
                type = 3;
                break;
            case "判断":
                type = 4;
                break;
            case "填空":
                type = 5;
                break;
        }
        return type;
    }

    /**
     * Code 1 maps to "改编题" and 2 to "真题". Anything else returns "未知". topicStringToIsVariant is
     * the reverse, with 0 for unmatched labels.
     */
    public static String topicIsVariantToString(int topicIsVariant){
        String topicIsVariantString = "未知";
        switch (topicIsVariant) {
            case 1:
                topicIsVariantString = "改编题";
                break;
            case 2:
                topicIsVariantString = "真题";
                break;
        }
        return topicIsVariantString;
    }

    public static int topicStringToIsVariant(String topicIsVariantString){
        int type = 0;
        switch (topicIsVariantString) {
            case "改编题":
                type = 1;
                break;
            case "真题":
                type = 2;
                break;
        }
        return type;
    }

    public static void resizeText(Context context,TextView... textViews){
        // The size level also drives the line spacing below, so each view gets both adjustments in
        // one pass.
        int textSizeType = SharedPreferencesUtil.getTextSize(context);

        for (TextView textView : textViews){
            // A Float tag holds the base size in pixels. Each level adds 20% of it, so a 40px base
            // at level 2 becomes 40 + 40 × 0.2 × 2 = 56px.
            if (textView.getTag() != null && textView.getTag() instanceof Float){
                float baseSize = (float)textView.getTag();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,baseSize + baseSize* 0.2f*textSizeType);
            }else {
                // Without a Float tag, the text is rebuilt from toString(), which drops any spans
                // already on it, and is then wrapped in one relative-size span. Calling this again
                // therefore replaces the earlier scale instead of compounding it.
                SpannableString spannableString = new SpannableString(textView.getText().toString());

                RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan((float)(1.0+0.2*textSizeType));
                spannableString.setSpan(relativeSizeSpan,0,spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannableString);
            }

            // Level 1 uses a 1.4 spacing multiplier and level 2 uses 1.6. Any other level keeps
            // 1.0.
            float lineSpacingMultiplier = 1.0f;
            if (textSizeType == 1){
                lineSpacingMultiplier = 1.4f;
            } else if (textSizeType == 2){
                lineSpacingMultiplier = 1.6f;
            }
            textView.setLineSpacing(0,lineSpacingMultiplier);
        }
    }

    public static boolean checkAnswerIsRight(String right,String choose){
        Log.i("zch","bug solved");
        boolean isRight = true;
        // An empty or null answer on either side is always graded wrong.
        if (TextUtils.isEmpty(choose) || TextUtils.isEmpty(right)){
            isRight = false;
        }else {
            // If either side is a single character, the two strings must be exactly equal. For
            // example, right "A" with choose "A,B" fails.
            if (right.length() == 1){
                isRight = right.equals(choose);
            }else if (choose.length() == 1){
                isRight = choose.equals(right);
            }else {
                // Each chosen option must appear somewhere in the right string. For example, right
                // "A,C" with choose "C,A" passes, while choose "A,B" fails on "B".
                String[] chooseArr = choose.split(",");
                String[] rightArr = right.split(",");
                for (int i = 0; i< chooseArr.length; i++){
                    if (!right.contains(chooseArr[i])){
                        isRight = false;
                        break;
                    }
                }
                // The option counts must also match, so choose "A" against right "A,C" fails even
                // though every chosen option is present.
                if (chooseArr.length != rightArr.length)
                    isRight = false;
            }
        }
        return isRight;
    }
}
