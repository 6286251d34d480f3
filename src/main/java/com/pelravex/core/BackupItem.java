/*
 * Immutable record of one backup file: its name, full path and date, set once in the constructor
 * and read through accessors of the same names.
 */
package com.pelravex.core;

public class BackupItem {
    private final String fileName;
    private final String filePath;
    private final long fileDate;

    public BackupItem(String fileName, String filePath, long fileDate) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileDate = fileDate;
    }

    public String fileName() { return fileName; }
    public String filePath() { return filePath; }
    public long fileDate() { return fileDate; }
}
