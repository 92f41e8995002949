/*
 * Holds one study card's data: media URLs and sizes, local file paths, study and play times, ids,
 * lock and status codes. It also builds HTTP request headers for fetching the card's audio or
 * video. getAudioHeader and getVideoHeader pass the stored URL to getUrlHeader, which always adds
 * a Referer header. When an OssStsBean is given and the URL contains one of the listed media
 * hosts, it also signs a GET request with the bean's temporary credentials and adds Authorization,
 * Content-Type, Date and security-token headers.
 */
package com.sellatia.fakao.entry;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.sellatia.fakao.log.MyLog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Card implements Serializable {
    private String name;
    private String audioUrl;
    private String audioSize;
    private String videoSize;
    private String videoUrl;
    private String richText;
    private String videoImg;
    private String note;
    private String localAudioUrl;
    private String localVideoUrl;
    private String cardHint;
    private int studyTime;
    private long localStudyTime;
    private long localPlayTime;//音频播音频时长
    private int paperId;
    private int chapterId;
    private int courseId;
    private int id;
    private int isLock;
    private int specialType;
    private int subjectivePaperId;
    private int status;
    /**
     * Nullable fraction; getMaster returns it scaled by 100 while setMaster stores it as given, so
     * setMaster(getMaster()) turns 0.85 into 85.
     */
    private Float master;
    private int position;



    /**
     * Always returns false. Header signing is decided by the static needSts(String), which does
     * not consult this method.
     */
    public boolean needSts(){
        return false;
    }

    /**
     * Decodes the URL as UTF-8 and returns everything after the first ".com", which is the object
     * path. For a host ending in .com followed by /a/b%20c.mp3, it returns /a/b c.mp3. An empty or
     * null URL, or a decoding failure, yields "".
     */
    private static String getUrlName(String url){
        if(!TextUtils.isEmpty(url)){
            try {
                String s = URLDecoder.decode(url,"utf-8");
                s = s.substring(s.indexOf(".com") + 4);
                return s;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public Map<String,String> getAudioHeader(OssStsBean bean){
        // Only logs the raw URL under the "dev" tag; the map comes from getUrlHeader.
        MyLog.d("dev","getAudioHeader="+audioUrl);
        return  getUrlHeader(audioUrl, bean);
    }

    public Map<String,String> getVideoHeader(OssStsBean bean){
        MyLog.d("dev","getVideoHeader="+videoUrl);
        return  getUrlHeader(videoUrl, bean);
    }


    /**
     * Static, so callers without a Card can get headers for any URL; it logs and delegates to
     * getHeader.
     */
    public static Map<String,String> getUrlHeader(String url, OssStsBean bean){
        MyLog.d("dev","getUrlHeader="+url);
        return  getHeader(url, bean);
    }

    /**
     * Returns a new map on every call. The string to sign holds, in order: the verb, an empty
     * content-MD5 line, the content type, the date, the security-token header, and the bucket path
     * joined to the object path. The Content-Type and Date headers added below must match the
     * signed values, so they use the same literal and the same bean date.
     */
    private static Map<String,String> getHeader( String url,  OssStsBean bean){
        Map<String, String> map = new HashMap<>();
        map.put("Referer", "www.learning.example");
//        OSS STS 鉴权
        if(bean != null && needSts(url)){
            String urlName = getUrlName(url);
            String sig = OSSUtils.sign(bean.getAccessKeyId(),bean.getAccessKeySecret(),"GET\n" +
                    "\n" +
                    "application/octet-stream\n" +
                    bean.getDate()+"\n" +
                    "x-oss-security-token:"
                    +bean.getSecurityToken()+"\n" +
                    getBuketName(url)+urlName);
            // The logged copy masks the token with *** but otherwise mirrors the signed string.
            MyLog.d("dev","sig=GET\n" +
                    "\n" +
                    "application/octet-stream\n" +
                    bean.getDate()+"\n" +
                    "x-oss-security-token:***\n" +
                    getBuketName(url)+urlName);
            map.put("Authorization", sig);
            map.put("Content-Type", "application/octet-stream");
            map.put("Date", bean.getDate());
            map.put("x-oss-security-token", bean.getSecurityToken());
        }

    return map;
    }


    /**
     * A null or empty URL gives false. Otherwise this is a substring test on the whole URL, so
     * matching text anywhere in it, even in the query, turns on signing.
     */
    private static boolean needSts(String url){
        return !TextUtils.isEmpty(url) && (url.contains("media-audio.oss-cn-shanghai.aliyuncs.com") ||
                url.contains("mediaapi.learning.example") ||
                url.contains("media-sts.oss-cn-beijing.aliyuncs.com"));
    }

    /**
     * Gives the bucket prefix for the signed resource. Any other URL gets "", though getHeader
     * calls this only after needSts has passed.
     */
    private static String getBuketName(String url){
        if(!TextUtils.isEmpty(url)){
            if(url.contains("media-audio.oss-cn-shanghai.aliyuncs.com") ||
                    url.contains("mediaapi.learning.example")){
                return "/media-audio";
            }else if(url.contains("media-sts.oss-cn-beijing.aliyuncs.com")){
                return "/media-audio";
            }
        }
        return "";
    }


    public int getSpecialType() {
        return specialType;
    }

    public void setSpecialType(int specialType) {
        this.specialType = specialType;
    }

    public boolean isSpCard(){
        // Special type 3 is the only value that makes isSpCard true.
        return specialType == 3;
    }

    public int getSubjectivePaperId() {
        return subjectivePaperId;
    }

    public void setSubjectivePaperId(int subjectivePaperId) {
        this.subjectivePaperId = subjectivePaperId;
    }

    public int getLocked() {
        return isLock;
    }

    public void setLocked(int locked) {
        isLock = locked;
    }

    /**
     * These codes are static but not final, so every Card shares them and any reassignment is seen
     * by all.
     */
    public static int locked = 1;
    public static int unStudy = 4;
    public static int doneStudy = 3;
    public static int studying = 2;
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getRichText() {
        return richText;
    }

    public void setRichText(String richText) {
        this.richText = richText;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    /**
     * Holds the same bucket name as the "/media-audio" prefix, but getBuketName uses its own
     * literal, so changing this field does not change signing.
     */
    public static String buketName = "media-audio";
    public String getLocalAudioUrl() {
        return localAudioUrl;
    }

    public void setLocalAudioUrl(String localAudioUrl) {
        this.localAudioUrl = localAudioUrl;
    }

    public String getLocalVideoUrl() {
        return localVideoUrl;
    }

    public void setLocalVideoUrl(String localVideoUrl) {
        this.localVideoUrl = localVideoUrl;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    /**
     * Returns master scaled by 100, so a stored 0.85 reads back as 85; null when the server sent none.
     */
    public Float getMaster() {
        return master == null ? null : master * 100;
    }

    public void setMaster(Float master) {
        this.master = master;
    }

    public String getVideoImg() {
        return videoImg;
    }

    public void setVideoImg(String videoImg) {
        this.videoImg = videoImg;
    }

    public int getPaperId() {
        return paperId;
    }

    public void setPaperId(int paperId) {
        this.paperId = paperId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getStudyTime() {
        return studyTime;
    }

    public void setStudyTime(int studyTime) {
        this.studyTime = studyTime;
    }

    public long getLocalStudyTime() {
        return localStudyTime;
    }

    public void setLocalStudyTime(long localStudyTime) {
        this.localStudyTime = localStudyTime;
    }

    public long getLocalPlayTime() {
        return localPlayTime;
    }

    public void setLocalPlayTime(long localPlayTime) {
        this.localPlayTime = localPlayTime;
    }

    public String getAudioSize() {
        return audioSize;
    }

    public void setAudioSize(String audioSize) {
        this.audioSize = audioSize;
    }

    public String getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(String videoSize) {
        this.videoSize = videoSize;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getCardHint() {
        return cardHint;
    }

    public void setCardHint(String cardHint) {
        this.cardHint = cardHint;
    }
}
