package com.telbenex.sdk.advert.request;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The token that signs a request: the MD5 of its raw "version=...&appId=...&time=..." text, as 32
 * lowercase hex digits, which the ad service computes again from the fields sent beside it.
 */
public class TokenGenerator {

    public static String generate(String raw) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(raw.getBytes(Charset.forName("UTF-8")));
        StringBuilder token = new StringBuilder();
        for (byte b : digest) {
            token.append(String.format("%02x", b & 0xff));
        }
        return token.toString();
    }
}
