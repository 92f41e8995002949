package com.sellatia.fakao.entry;

/**
 * A user named with @ in a post, sent in the post's notifyUsers list.
 */
public class AtForumUser {
    private String username;
    private String ruserId;

    public AtForumUser() {
    }

    public AtForumUser(String username, String ruserId) {
        this.username = username;
        this.ruserId = ruserId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRuserId() {
        return ruserId;
    }

    public void setRuserId(String ruserId) {
        this.ruserId = ruserId;
    }
}
