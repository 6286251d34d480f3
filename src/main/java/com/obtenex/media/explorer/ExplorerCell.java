package com.obtenex.media.explorer;

/**
 * One row of the file explorer: a name, a detail line and "folder", "document" or an image's path.
 */
public class ExplorerCell {
    public final String name;
    public final String data;
    public final String path;

    public ExplorerCell(String name, String data, String path) {
        this.name = name;
        this.data = data;
        this.path = path;
    }
}
