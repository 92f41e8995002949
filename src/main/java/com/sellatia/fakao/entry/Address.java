/*
 * A mutable bean holding one address: contact name, phone, three region names, a street detail, an
 * id and a default flag. It has no checks, and every field has a plain getter and setter, so a
 * field-based JSON mapper can write it out and read it back.
 */
package com.sellatia.fakao.entry;

/**
 * A delivery address of the user, passed to the edit screen as JSON.
 */
public class Address {
    /**
     * Stays 0 until it is set, as isDefault does.
     */
    private int id;
    private String username;
    private String phone;
    private String province;
    private String city;
    private String district;
    private String detail;
    /**
     * An int flag rather than a boolean. This class does not give its values any meaning.
     */
    private int isDefault;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }
}
