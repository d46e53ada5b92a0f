/*
 * Wraps the contents list; the no-argument constructor starts it empty, the other keeps the list
 * given, null included.
 */
package com.galtarex.video.clarooh.models;

import java.util.ArrayList;
import java.util.List;

public class ContentList {

    private List<Content> contents;

    public ContentList() {
        this.contents = new ArrayList<>();
    }

    public ContentList(List<Content> contents) {
        this.contents = contents;
    }

    public List<Content> getContents() {
        return contents;
    }
}
