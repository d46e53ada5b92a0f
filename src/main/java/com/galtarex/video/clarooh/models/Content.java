/*
 * Read-only record of one content item, holding a file, its type and version, plus an APK URL and
 * version, exposed only through getters.
 */
package com.galtarex.video.clarooh.models;

public class Content {

    /**
     * With no constructor or setters, each field stays 0 or null unless something fills it by
     * reflection.
     */
    private int id;
    private String file;
    private String content_type;
    private int version;
    private String apk_url;
    private String apk_version;

    public int getId() {
        return id;
    }

    public String getFile() {
        return file;
    }

    public String getContent_type() {
        return content_type;
    }

    public int getVersion() {
        return version;
    }

    public String getApk_url() {
        return apk_url;
    }

    public String getApk_version() {
        return apk_version;
    }
}
