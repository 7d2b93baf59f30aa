/*
 * Defines the bookmark entity that Room stores in the bookmarks table and that can travel between
 * components as a Parcelable. The no-argument constructor gives a new bookmark a random id, the
 * type ISSUE, the current time and an empty custom data map. BookmarkDao_Impl uses the same
 * constructor for each loaded row and then sets every field. The Parcel constructor and
 * writeToParcel must handle the fields in exactly the same order. A new field must be added to
 * both of them, and to the DAO's column list and row mapping.
 */
package com.raltalor.purple.android.bookmarks;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Entity(tableName = "bookmarks")
public class PurpleBookmark implements Bookmark {
    /**
     * The primary key: inserting a bookmark with an existing id replaces that row, and deleting
     * matches on this field alone.
     */
    @PrimaryKey
    @NonNull
    private String id;
    @ColumnInfo(name = "issue_id")
    private String issueId;
    @ColumnInfo(name = "content_name")
    private String contentName;
    /**
     * Non-null; the constructor sets it to "ISSUE", so a bookmark that never sets a type still has
     * one.
     */
    @NonNull
    @ColumnInfo(name = "issue_type")
    private String issueType;
    @ColumnInfo(name = "section")
    private String section;
    @ColumnInfo(name = "title")
    private String title;
    /**
     * Boxed so that a bookmark without a page stores NULL and reads back as null rather than 0.
     */
    @ColumnInfo(name = "page")
    private Integer page;
    @ColumnInfo(name = "page_label")
    private String pageLabel;
    @ColumnInfo(name = "note")
    private String note;
    @ColumnInfo(name = "thumbnail_path")
    private String thumbnailPath;
    @ColumnInfo(name = "presenter")
    private String presenter;
    /**
     * Saved state stored as a blob, or null when there is none.
     */
    @ColumnInfo(name = "state")
    private byte[] state;
    /**
     * Milliseconds since the epoch from System.currentTimeMillis() for new bookmarks; loaded rows
     * take the stored value.
     */
    @ColumnInfo(name = "created")
    private Long created;
    @ColumnInfo(name = "legacy")
    private boolean legacy;
    private String pageId;
    private String pageAlias;
    private boolean sharingEnabled;
    private String sharingText;
    private String sharingUrl;
    /**
     * Never null after construction: both constructors start with an empty map, and
     * CustomDataConverter stores it as a single text column.
     */
    @NonNull
    @TypeConverters(CustomDataConverter.class)
    private Map<String, String> customData;

    public PurpleBookmark() {
        // A random UUID makes each new bookmark's id distinct; rows loaded from the database
        // overwrite it with the stored id.
        this.id = UUID.randomUUID().toString();
        this.issueType = "ISSUE";
        this.created = System.currentTimeMillis();
        this.customData = new HashMap<>();
    }

    /**
     * Reads the fields in the order writeToParcel writes them; any difference shifts every later
     * field.
     */
    protected PurpleBookmark(Parcel in) {
        this.id = in.readString();
        this.issueId = in.readString();
        this.contentName = in.readString();
        this.issueType = in.readString();
        this.section = in.readString();
        this.title = in.readString();
        // readValue pairs with writeValue in writeToParcel, so a null page or created value
        // survives the trip.
        this.page = (Integer) in.readValue(Integer.class.getClassLoader());
        this.pageLabel = in.readString();
        this.note = in.readString();
        this.thumbnailPath = in.readString();
        this.presenter = in.readString();
        // createByteArray returns null when writeByteArray wrote a null array.
        this.state = in.createByteArray();
        this.created = (Long) in.readValue(Long.class.getClassLoader());
        this.legacy = in.readInt() != 0;
        this.pageId = in.readString();
        this.pageAlias = in.readString();
        this.sharingEnabled = in.readInt() != 0;
        this.sharingText = in.readString();
        this.sharingUrl = in.readString();
        // readMap fills an existing map, so an empty HashMap is created first.
        this.customData = new HashMap<>();
        in.readMap(this.customData, String.class.getClassLoader());
    }

    /**
     * Android uses this to rebuild bookmarks from a Parcel through the Parcel constructor.
     */
    public static final Creator<PurpleBookmark> CREATOR = new Creator<PurpleBookmark>() {
        @Override
        public PurpleBookmark createFromParcel(Parcel in) {
            return new PurpleBookmark(in);
        }

        @Override
        public PurpleBookmark[] newArray(int size) {
            return new PurpleBookmark[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(issueId);
        dest.writeString(contentName);
        dest.writeString(issueType);
        dest.writeString(section);
        dest.writeString(title);
        // writeValue records null as well as a value, which writeInt could not do for a null page.
        dest.writeValue(page);
        dest.writeString(pageLabel);
        dest.writeString(note);
        dest.writeString(thumbnailPath);
        dest.writeString(presenter);
        dest.writeByteArray(state);
        dest.writeValue(created);
        dest.writeInt(legacy ? 1 : 0);
        dest.writeString(pageId);
        dest.writeString(pageAlias);
        dest.writeInt(sharingEnabled ? 1 : 0);
        dest.writeString(sharingText);
        dest.writeString(sharingUrl);
        // Written last, so the Parcel constructor reads it last too.
        dest.writeMap(customData);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    @Override
    public String getIssueId() {
        return issueId;
    }

    @Override
    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    @Override
    public String getContentName() {
        return contentName;
    }

    @Override
    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    @Override
    public String getIssueType() {
        return issueType;
    }

    @Override
    public void setIssueType(@NonNull String issueType) {
        this.issueType = issueType;
    }

    @Override
    public String getSection() {
        return section;
    }

    @Override
    public void setSection(String section) {
        this.section = section;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Integer getPage() {
        return page;
    }

    @Override
    public void setPage(Integer page) {
        this.page = page;
    }

    @Override
    public String getPageLabel() {
        return pageLabel;
    }

    @Override
    public void setPageLabel(String pageLabel) {
        this.pageLabel = pageLabel;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String getThumbnailPath() {
        return thumbnailPath;
    }

    @Override
    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    @Override
    public String getPresenter() {
        return presenter;
    }

    @Override
    public void setPresenter(String presenter) {
        this.presenter = presenter;
    }

    /**
     * Returns the stored array itself, so changes to it change this bookmark.
     */
    @Override
    public byte[] getState() {
        return state;
    }

    @Override
    public void setState(byte[] state) {
        this.state = state;
    }

    @Override
    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    @Override
    public boolean isLegacy() {
        return legacy;
    }

    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String getPageAlias() {
        return pageAlias;
    }

    @Override
    public void setPageAlias(String pageAlias) {
        this.pageAlias = pageAlias;
    }

    @Override
    public boolean getSharingEnabled() {
        return sharingEnabled;
    }

    @Override
    public void setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }

    @Override
    public String getSharingText() {
        return sharingText;
    }

    @Override
    public void setSharingText(String sharingText) {
        this.sharingText = sharingText;
    }

    @Override
    public String getSharingUrl() {
        return sharingUrl;
    }

    @Override
    public void setSharingUrl(String sharingUrl) {
        this.sharingUrl = sharingUrl;
    }

    /**
     * Returns the map itself, not a copy: edits made through it change this bookmark and what the
     * next insert stores.
     */
    @Override
    public Map<String, String> getCustomData() {
        return customData;
    }

    @Override
    public void setCustomData(@NonNull Map<String, String> customData) {
        // Keeps the caller's map without copying, so later changes the caller makes show up in
        // this bookmark.
        this.customData = customData;
    }
}
