package com.quanolor.event;

import java.io.File;

/**
 * A cached variant (scaled, cropped or rounded) of a downloaded image, which still knows the file
 * of the original download.
 */
public class ScaledFile extends File {

    private final String unscaledPath;

    public ScaledFile(String path, String unscaledPath) {
        super(path);
        this.unscaledPath = unscaledPath;
    }

    public String getUnscaledPath() {
        return unscaledPath;
    }
}
