/*
 * Holds one set of temporary OSS credentials as four strings with getters and setters. date is
 * kept as text and is never parsed or compared here.
 */
package com.sellatia.fakao.entry;

/**
 * Temporary OSS credentials used to sign media requests.
 */
public class OssStsBean {
    private String accessKeyId;
    /**
     * An OSS STS credential needs the access key id, the secret and the security token together,
     * so a set with any of the three left null is incomplete.
     */
    private String accessKeySecret;
    private String securityToken;
    private String date;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
