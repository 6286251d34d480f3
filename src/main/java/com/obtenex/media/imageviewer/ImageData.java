/*
 * Holds one image's file path, message id, ttl, sent flag, date and sender, all fixed at
 * construction. Two values stay changeable for the viewer: whether the image is in the gallery,
 * and a stored timer value.
 */
package com.obtenex.media.imageviewer;

/**
 * One image message of the chat shown in the viewer.
 */
public class ImageData {
    private final String filePath;
    private final int id;
    private final int ttl;
    private final boolean sent;
    private final long date;
    private final String sender;
    private boolean inGallery;
    /**
     * The constructor doesn't set this, so it reads 0 until setStoredTimerValue is called.
     */
    private int storedTimerValue;

    public ImageData(String filePath, int id, int ttl, boolean sent, long date, String sender, boolean inGallery) {
        this.filePath = filePath;
        this.id = id;
        this.ttl = ttl;
        this.sent = sent;
        this.date = date;
        this.sender = sender;
        this.inGallery = inGallery;
    }

    public String getFilePath() { return filePath; }
    public int getID() { return id; }
    public int getTtl() { return ttl; }
    public boolean isSent() { return sent; }
    public long getDate() { return date; }
    public String getSender() { return sender; }
    public boolean isInGallery() { return inGallery; }
    public void setIsInGallery(boolean inGallery) { this.inGallery = inGallery; }
    public int getStoredTimerValue() { return storedTimerValue; }
    public void setStoredTimerValue(int value) { storedTimerValue = value; }
}
