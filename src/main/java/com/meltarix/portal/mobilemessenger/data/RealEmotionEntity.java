/*
 * Describes one real emotion by id and version: preview, background and foreground urls, text,
 * shadow and background colours as strings, a foreground opacity and a previewFile. Values are
 * taken as given through the constructor or the setters. The colour strings and urls are never
 * parsed.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of REAL_EMOTION, as RealEmotionEntityDao reads and writes it. */
public class RealEmotionEntity {
    private Long id;
    private String realEmotionId;
    /**
     * Primitive int, so an unset version cannot be told apart from 0; nothing here makes
     * realEmotionId plus version unique.
     */
    private int version;
    private String previewUrl;
    private String bgUrl;
    private String fgUrl;
    private String textColor;
    private String shadowColor;
    /**
     * A primitive float taken as is; the class does not clamp it to any range.
     */
    private float fgOpacity;
    /**
     * A separate field from previewUrl; setting one does not change the other.
     */
    private String previewFile;
    private String backgroundColor;

    /**
     * Eleven positional arguments; textColor and shadowColor sit next to each other and share a
     * type, so swapping them compiles.
     */
    public RealEmotionEntity(Long id, String realEmotionId, int version, String previewUrl, String bgUrl, String fgUrl, String textColor, String shadowColor, float fgOpacity, String previewFile, String backgroundColor) {
        this.id = id;
        this.realEmotionId = realEmotionId;
        this.version = version;
        this.previewUrl = previewUrl;
        this.bgUrl = bgUrl;
        this.fgUrl = fgUrl;
        this.textColor = textColor;
        this.shadowColor = shadowColor;
        this.fgOpacity = fgOpacity;
        this.previewFile = previewFile;
        this.backgroundColor = backgroundColor;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getRealEmotionId() { return realEmotionId; }
    public void setRealEmotionId(String realEmotionId) { this.realEmotionId = realEmotionId; }
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public String getPreviewUrl() { return previewUrl; }
    public void setPreviewUrl(String previewUrl) { this.previewUrl = previewUrl; }
    public String getBgUrl() { return bgUrl; }
    public void setBgUrl(String bgUrl) { this.bgUrl = bgUrl; }
    public String getFgUrl() { return fgUrl; }
    public void setFgUrl(String fgUrl) { this.fgUrl = fgUrl; }
    public String getTextColor() { return textColor; }
    public void setTextColor(String textColor) { this.textColor = textColor; }
    public String getShadowColor() { return shadowColor; }
    public void setShadowColor(String shadowColor) { this.shadowColor = shadowColor; }
    public float getFgOpacity() { return fgOpacity; }
    public void setFgOpacity(float fgOpacity) { this.fgOpacity = fgOpacity; }
    public String getPreviewFile() { return previewFile; }
    public void setPreviewFile(String previewFile) { this.previewFile = previewFile; }
    public String getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }
}
