// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.message;

/** Points at a message (all its copies) by its unique id. */
public class TIMMessageLocator {
    final long id;

    TIMMessageLocator(long id) {
        this.id = id;
    }
}
