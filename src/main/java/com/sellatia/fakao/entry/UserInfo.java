/*
 * A serializable record of one user's profile, VIP flags, exam statistics and chat and role data,
 * with a getter and setter for most fields. Many fields come in pairs: a plain one and a
 * "2"-suffixed one. The app-type-aware getters check MainActivity.getCurrentAppType() on every
 * call and return the "2" field when it equals typeFashuo. The raw "2" getters and every setter
 * touch exactly one field. Several getters fill in defaults for empty data: avatar, learnTime,
 * basicDegree, topicYear and the display name.
 */
package com.sellatia.fakao.entry;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.util.SharedPreferencesUtil;

import java.io.Serializable;

public class UserInfo implements Serializable {
    /**
     * id is the only field with two readers: getId switches to id2 by app type, while getForumId
     * returns id unchanged.
     */
    private int id;
    private int id2;
    private String token;
    private String avatar;
    private int isVip;
    private int isVip2;
    private long vipDeadline;
    private int learnTime;
    private String phone;
    private String username;
    private int isSubscrible;
    private String oauthAvatar;
    private String oauthNickname;
    private String basicDegree;
    private String topicYear;
    private String topicYear2;
    private String address;
    private int batch;
    private int batch2;


    /**
     * Chat and role data, in plain and "2" variants, chosen by app type in getIdentifier, getSig,
     * getRoleId and getRoleName.
     */
    private String identifier;
    private String sig;
    private String roleId;
    private String roleName;
    private String identifier2;
    private String sig2;
    private String roleId2;
    private String roleName2;

    private float forecastPercent;
    private int forecast;
    private String lastYearHint;
    private float examRank;
    private float errorRate;
    private float learnRank;
    private int isSubjectiveVip;
    private String unionid;
    private int isBindWeChat;
    private int isSettingPass;

    /**
     * Prints the raw fields, not the values the app-type-aware getters return, and leaves out
     * batch, the chat and role fields, forecast data and isSubjectiveVip.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "id=" + id +
                ", id2=" + id2 +
                ", token='" + token + '\'' +
                ", avatar='" + avatar + '\'' +
                ", isVip=" + isVip +
                ", isVip2=" + isVip2 +
                ", vipDeadline=" + vipDeadline +
                ", learnTime=" + learnTime +
                ", phone='" + phone + '\'' +
                ", username='" + username + '\'' +
                ", isSubscrible=" + isSubscrible +
                ", oauthAvatar='" + oauthAvatar + '\'' +
                ", oauthNickname='" + oauthNickname + '\'' +
                ", basicDegree='" + basicDegree + '\'' +
                ", topicYear='" + topicYear + '\'' +
                ", topicYear2='" + topicYear2 + '\'' +
                ", address='" + address + '\'' +
                ", examRank=" + examRank +
                ", errorRate=" + errorRate +
                ", learnRank=" + learnRank +
                ", isBindWeChat=" + isBindWeChat +
                ", isSettingPass=" + isSettingPass +
                '}';
    }

    /**
     * Under typeFashuo this returns roleName2; otherwise it returns roleName. setRoleName writes
     * only roleName.
     */
    public String getRoleName(){
        return MainActivity.getCurrentAppType() == MainActivity.typeFashuo ? roleName2 : roleName;
    }

    public int getBatch2() {
        return batch2;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public void setBatch2(int batch2) {
        this.batch2 = batch2;
    }

    /**
     * Uses the app-type-aware role id, trimmed. A null or empty id gives false, " 0 " gives false,
     * and "3" gives true.
     */
    public boolean isManager(){
        return !TextUtils.isEmpty(getRoleId()) && !getRoleId().trim().equals("0");
    }
    public String getRoleId(){
        return MainActivity.getCurrentAppType() == MainActivity.typeFashuo ? roleId2 : roleId;
    }
    /**
     * setBatch writes only batch, so under typeFashuo a value set with setBatch is not what this
     * returns.
     */
    public int getBatch() {
        return MainActivity.getCurrentAppType() == MainActivity.typeFashuo ? batch2 : batch;
    }

    public String getIdentifier() {
        return MainActivity.getCurrentAppType() == MainActivity.typeFashuo ? identifier2 : identifier;
    }

    public String getSig() {
        return MainActivity.getCurrentAppType() == MainActivity.typeFashuo ? sig2 : sig;
    }

    /**
     * These raw "2" getters ignore the current app type.
     */
    public String getIdentifier2() {
        return identifier2;
    }

    public String getSig2() {
        return sig2;
    }

    public String getRoleName2() {
        return roleName2;
    }

    public String getRoleId2() {
        return roleId2;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    public void setIdentifier2(String identifier2) {
        this.identifier2 = identifier2;
    }

    public void setSig2(String sig2) {
        this.sig2 = sig2;
    }

    public void setRoleName2(String roleName2) {
        this.roleName2 = roleName2;
    }

    public void setRoleId2(String roleId2) {
        this.roleId2 = roleId2;
    }

    public float getForecastPercent() {
        return forecastPercent;
    }

    public void setForecastPercent(float forecastPercent) {
        this.forecastPercent = forecastPercent;
    }

    public int getForecast() {
        return forecast;
    }

    public void setForecast(int forecast) {
        this.forecast = forecast;
    }

    public String getLastYearHint() {
        return lastYearHint;
    }

    public void setLastYearHint(String lastYearHint) {
        this.lastYearHint = lastYearHint;
    }

    public int getId2() {
        return id2;
    }

    public int getIsVip2() {
        return isVip2;
    }

    public int getIsSubjectiveVip() {
        return isSubjectiveVip;
    }

    public void setIsSubjectiveVip(int isSubjectiveVip) {
        this.isSubjectiveVip = isSubjectiveVip;
    }

    public String getTopicYear2() {
        return topicYear2;
    }

    public void setId2(int id2) {
        this.id2 = id2;
    }

    public void setIsVip2(int isVip2) {
        this.isVip2 = isVip2;
    }

    public void setTopicYear2(String topicYear2) {
        this.topicYear2 = topicYear2;
    }

    /**
     * Under typeFashuo this returns id2. setId writes only id, so code that needs id regardless of
     * app type should call getForumId.
     */
    public int getId() {
        return MainActivity.getCurrentAppType() == MainActivity.typeFashuo ? id2 : id;
    }

    public int getForumId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Under typeFashuo this returns isVip2; otherwise it returns isVip. isSubjectiveVip is not
     * considered here.
     */
    public int getIsVip() {
        return MainActivity.getCurrentAppType() == MainActivity.typeFashuo ? isVip2 : isVip;
    }

    /**
     * Outside typeFashuo, either flag equal to 1 counts. For example, isVip=0 with
     * isSubjectiveVip=1 gives true. Under typeFashuo only isVip2==1 counts.
     */
    public boolean isOneVip(){
        return MainActivity.getCurrentAppType() == MainActivity.typeFashuo ? isVip2 == 1 : (isVip == 1 || isSubjectiveVip == 1);
    }

    /**
     * Ignores the app type: any of the three VIP flags equal to 1 gives true.
     */
    public boolean isAnyOneVip(){
        return isVip == 1 || isSubjectiveVip == 1 || isVip2 == 1;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public int getIsSubscrible() {
        return isSubscrible;
    }

    public void setIsSubscrible(int isSubscrible) {
        this.isSubscrible = isSubscrible;
    }

    /**
     * A null or empty avatar falls back to oauthAvatar, which may itself be null.
     */
    public String getAvatar() {
        return TextUtils.isEmpty(avatar) ? oauthAvatar : avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getVipDeadline() {
        return vipDeadline;
    }

    public void setVipDeadline(long vipDeadline) {
        this.vipDeadline = vipDeadline;
    }

    /**
     * A stored 0 is replaced by 240 in the field itself. Later calls and toString therefore show
     * 240 until setLearnTime sets another value.
     */
    public int getLearnTime() {
        if (learnTime == 0) {
            learnTime = 240;
        }
        return learnTime;
    }



    public void setLearnTime(int learnTime) {
        this.learnTime = learnTime;
    }

    public String getOauthAvatar() {
        return oauthAvatar;
    }

    public void setOauthAvatar(String oauthAvatar) {
        this.oauthAvatar = oauthAvatar;
    }

    public String getOauthNickname() {
        return oauthNickname;
    }

    public void setOauthNickname(String oauthNickname) {
        this.oauthNickname = oauthNickname;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * A non-empty basicDegree is returned as is. Otherwise this reads the base-data array stored
     * in preferences under the fixed key and returns the "content" of its first element. If that
     * array is null or empty, it returns a fixed fallback text. The result is not stored, so each
     * call with an empty field reads preferences again.
     */
    public String getBasicDegree() {
        String result;
        if (TextUtils.isEmpty(basicDegree)) {
            JSONArray jsonArray = SharedPreferencesUtil.getBaseData(MyApplication.getMyApplication().getApplication(), "司考基础");
            if (jsonArray == null || jsonArray.size() <= 0) {
                result = "零基础";
            } else {
                result = jsonArray.getJSONObject(0).getString("content");
            }
        } else {
            result = basicDegree;
        }
        return result;
    }

    public void setBasicDegree(String basicDegree) {
        this.basicDegree = basicDegree;
    }

    /**
     * Picks topicYear2 under typeFashuo and topicYear otherwise. If that value is null or empty,
     * it returns "[]" from a new fastjson JSONArray, so callers still get parseable JSON array
     * text.
     */
    public String getTopicYear() {
        String result = MainActivity.getCurrentAppType() == MainActivity.typeFashuo ? topicYear2 : topicYear;
        return TextUtils.isEmpty(result) ? new JSONArray().toString() : result;
    }

    /**
     * Writes only topicYear. setTopicYear2 sets the value used under typeFashuo.
     */
    public void setTopicYear(String topicYear) {
        this.topicYear = topicYear;
    }

    public float getExamRank() {
        return examRank;
    }

    public void setExamRank(float examRank) {
        this.examRank = examRank;
    }

    public float getErrorRate() {
        return errorRate;
    }

    public void setErrorRate(float errorRate) {
        this.errorRate = errorRate;
    }

    public float getLearnRank() {
        return learnRank;
    }

    public void setLearnRank(float learnRank) {
        this.learnRank = learnRank;
    }

    /**
     * Tries username first, then oauthNickname, then phone, skipping null or empty values. For
     * example, username "" and oauthNickname "Li" give "Li". If all three are empty, the phone
     * value is returned as is, null included.
     */
    public String getShowName() {
        String result;
        if (TextUtils.isEmpty(username)) {
            if (TextUtils.isEmpty(oauthNickname)) {
                result = phone;
            } else {
                result = oauthNickname;
            }
        } else {
            result = username;
        }
        return result;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public int getIsBindWeChat() {
        return isBindWeChat;
    }

    public void setIsBindWeChat(int isBindWeChat) {
        this.isBindWeChat = isBindWeChat;
    }

    public int getIsSettingPass() {
        return isSettingPass;
    }

    public void setIsSettingPass(int isSettingPass) {
        this.isSettingPass = isSettingPass;
    }
}
