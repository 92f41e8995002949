/*
 * Carries one shipment record: recipient address, name and phone, a carrier code, an order number,
 * an id and a deletion flag. Apart from getExpName, which turns the stored carrier code into a
 * display name, every member is a plain getter or setter.
 */
package com.sellatia.fakao.entry;

public class Logistics {

    private String address;
    private String company;
    private long id;
    /**
     * Deletion flag kept as a raw int; this class stores it but never reads it.
     */
    private int isdelete;
    private String name;
    private String ordernum;
    private String phone;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Each test calls equalsIgnoreCase on the literal code, so a null company fails every test and
     * reaches the fallback instead of throwing. Case is ignored: a company of "zto" gives the same
     * name as "ZTO".
     */
    public String getExpName(){
        if("SF".equalsIgnoreCase(company)){
            return "顺丰速运";
        } else if("HTKY".equalsIgnoreCase(company)){
            return "百世快递";
        }else if("ZTO".equalsIgnoreCase(company)){
            return "中通快递";
        }else if("STO".equalsIgnoreCase(company)){
            return "申通快递";
        }else if("YTO".equalsIgnoreCase(company)){
            return "圆通速递";
        }else if("YD".equalsIgnoreCase(company)){
            return "韵达速递";
        }else if("YZPY".equalsIgnoreCase(company)){
            return "邮政快递包裹";
        }else if("EMS".equalsIgnoreCase(company)){
            return "EMS";
        }else if("HHTT".equalsIgnoreCase(company)){
            return "天天快递";
        }else if("JD".equalsIgnoreCase(company)){
            return "京东快递";
        }else if("UC".equalsIgnoreCase(company)){
            return "优速快递";
        }else if("DBL".equalsIgnoreCase(company)){
            return "德邦快递";
        }else if("ZJS".equalsIgnoreCase(company)){
            return "宅急送";
        }else if("TNT".equalsIgnoreCase(company)){
            return "TNT快递";
        }else if("UPS".equalsIgnoreCase(company)){
            return "UPS";
        }else if("DHL".equalsIgnoreCase(company)){
            return "DHL";
        }else if("FEDEX".equalsIgnoreCase(company)){
            // Each test is a whole-string match, so "FEDEX_GJ" skips this branch despite sharing
            // the prefix and is caught by the next one.
            return "FEDEX联邦(国内件）";
        }else if("FEDEX_GJ".equalsIgnoreCase(company)){
            return "FEDEX联邦(国际件）";
        }
        else{

            // Any code not listed above, including an empty string or null, gets this generic
            // label.
            return "其他快递公司";
        }
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrdernum() {
        return ordernum;
    }

    public void setOrdernum(String ordernum) {
        this.ordernum = ordernum;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIsdelete() {
        return isdelete;
    }

    public void setIsdelete(int isdelete) {
        this.isdelete = isdelete;
    }
}
