// Stand-in for ucrop's picked media item: its path, cropped path, compressed path and position in the list.
package com.yalantis.ucrop.entity;

public class LocalMedia {
    private final String path;
    private String cutPath;
    private String compressPath;
    private int position;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getCutPath() {
        return cutPath;
    }

    public void setCutPath(String cutPath) {
        this.cutPath = cutPath;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
