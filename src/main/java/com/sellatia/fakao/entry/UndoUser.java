package com.sellatia.fakao.entry;

/**
 * A group member (identifier) who has not checked in or done the homework yet.
 */
public class UndoUser {
    private String nickName;
    private String avatar;
    private String identifier;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
