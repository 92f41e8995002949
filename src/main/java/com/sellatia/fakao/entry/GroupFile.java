/*
 * Holds one shared group file as plain mutable fields with getters and setters. Nothing is checked
 * or derived, and no field is tied to another.
 */
package com.sellatia.fakao.entry;

/**
 * A file shared in a group; parentId is the folder it lies in.
 */
public class GroupFile {
    /**
     * id and parentId are plain ints, so an unset one reads 0. A missing parent therefore looks
     * the same as parent 0.
     */
    private int id;
    private int parentId;
    private String groupId;
    private String name;
    private String url;
    /**
     * The five-argument constructor does not set size, so size stays 0 until setSize is called.
     */
    private long size;

    /**
     * Leaves every field at its default: null strings and zero numbers.
     */
    public GroupFile() {
    }

    public GroupFile(String groupId, String name, String url, int id, int parentId) {
        this.groupId = groupId;
        this.name = name;
        this.url = url;
        this.id = id;
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
