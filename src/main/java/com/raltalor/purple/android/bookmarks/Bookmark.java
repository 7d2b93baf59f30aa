/*
 * Defines the Parcelable contract for one saved bookmark: where it points (issue id and type,
 * content name, section, page number, page id, label and alias), user data (note, thumbnail path,
 * presenter), sharing settings, a custom string map and an opaque state byte array. The id,
 * creation time and legacy flag can only be read through this interface, while the other fields
 * have matching setters.
 */
package com.raltalor.purple.android.bookmarks;

import android.os.Parcelable;

import java.util.Map;

public interface Bookmark extends Parcelable {
    void setIssueId(String issueId);

    void setIssueType(String issueType);

    String getContentName();

    /**
     * State is raw bytes whose meaning is left to whoever produced them.
     */
    void setState(byte[] state);

    void setSection(String section);

    void setPage(Integer page);

    void setCustomData(Map<String, String> customData);

    Long getCreated();

    void setNote(String note);

    void setThumbnailPath(String thumbnailPath);

    void setPresenter(String presenter);

    Map<String, String> getCustomData();

    void setSharingText(String sharingText);

    String getSharingUrl();

    Integer getPage();

    String getNote();

    String getId();

    String getPageId();

    String getPageLabel();

    String getSection();

    byte[] getState();

    String getTitle();

    String getIssueId();

    String getThumbnailPath();

    boolean isLegacy();

    void setContentName(String contentName);

    String getPresenter();

    void setSharingEnabled(boolean sharingEnabled);

    void setPageAlias(String pageAlias);

    void setPageId(String pageId);

    void setPageLabel(String pageLabel);

    void setSharingUrl(String sharingUrl);

    String getIssueType();

    void setTitle(String title);

    String getPageAlias();

    boolean getSharingEnabled();

    String getSharingText();
}
