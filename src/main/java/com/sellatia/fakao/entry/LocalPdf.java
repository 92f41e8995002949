/*
 * Describes one downloaded PDF by its stored key, name, file path and the pdf and course ids. The
 * class does not build key from courseId, pdfId and name, so a caller that changes one of those
 * must update key as well.
 */
package com.sellatia.fakao.entry;

/**
 * A downloaded PDF; key is its shared preferences key "courseId-pdfId-name".
 */
public class LocalPdf {
    private String key;
    private String name;
    /**
     * path stays null until setPath is called.
     */
    private String path;
    private int pdfId;
    private int courseId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPdfId() {
        return pdfId;
    }

    public void setPdfId(int pdfId) {
        this.pdfId = pdfId;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }
}
