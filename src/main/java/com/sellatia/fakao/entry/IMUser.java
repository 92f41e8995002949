package com.sellatia.fakao.entry;

import android.text.TextUtils;
import com.tencent.imsdk.TIMUserProfile;

/**
 * A friend; account, name and avatar come from the IM profile. character holds the upper-case
 * pinyin of the nickname, or "#" when it has none.
 */
public class IMUser {
    private TIMUserProfile userProfile;
    private String character;
    private boolean inGroup;

    public IMUser(TIMUserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public String getAccount() {
        return userProfile.getIdentifier();
    }

    public String getNickName() {
        return userProfile.getNickName();
    }

    public String getAvatar() {
        return userProfile.getFaceUrl();
    }

    public String getFullPinyin() {
        return character;
    }

    /**
     * The letter the friend is listed under: the first letter of character when it is A to Z,
     * otherwise "#".
     */
    public String getFirstLetter() {
        if (!TextUtils.isEmpty(character) && character.charAt(0) >= 'A' && character.charAt(0) <= 'Z') {
            return character.substring(0, 1);
        }
        return "#";
    }

    public boolean isInGroup() {
        return inGroup;
    }

    public void setInGroup(boolean inGroup) {
        this.inGroup = inGroup;
    }

    public TIMUserProfile getUserProfile() {
        return userProfile;
    }

    public void setCharacter(String character) {
        this.character = character;
    }
}
