package com.sellatia.fakao.net;

/**
 * Every answer of the server: code 0 is success, msg says why otherwise, data is the JSON text
 * of the payload; extraData is a second figure some answers carry (non-zero when saving an exam unlocked the card).
 */
public class BaseResponse {
    private int code;
    private String msg;
    private String data;
    private int extraData;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getExtraData() {
        return extraData;
    }

    public void setExtraData(int extraData) {
        this.extraData = extraData;
    }
}
