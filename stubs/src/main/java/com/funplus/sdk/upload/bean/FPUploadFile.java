// Stand-in for the outside upload SDK, written for this project.
package com.funplus.sdk.upload.bean;

public class FPUploadFile {
    private final String type;
    private final String url;
    private final String name;

    public FPUploadFile(String type, String url, String name) {
        this.type = type;
        this.url = url;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
