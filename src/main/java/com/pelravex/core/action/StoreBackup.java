/*
 * Immutable action that asks for a backup into a file path with a password, plus two flags:
 * whether media is included and whether the backup is uploaded to a drive.
 */
package com.pelravex.core.action;

public class StoreBackup {
    public final String filePath;
    public final String password;
    public final boolean withMedia;
    public final boolean isUploadToDrive;

    public StoreBackup(String filePath, String password, boolean withMedia, boolean isUploadToDrive) {
        this.filePath = filePath;
        this.password = password;
        this.withMedia = withMedia;
        this.isUploadToDrive = isUploadToDrive;
    }
}
