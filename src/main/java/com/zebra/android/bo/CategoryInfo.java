package com.zebra.android.bo;

/**
 * Plain holder with no JSON parsing; every field stays null or zero until set.
 */
public class CategoryInfo {
    private String name;
    private String description;
    private String code;
    private int level;
    /**
     * The array is stored and returned as given, so changes by the caller show through.
     */
    private String[] tags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    /**
     * The circle notification's row id, which CircleNotifyDao keeps in level.
     */
    public int getId() {
        return level;
    }

    /**
     * The circle (group) id, which CircleNotifyDao keeps in description.
     */
    public String getGroupId() {
        return description;
    }

    /**
     * The notification's parsed fields, which CircleNotifyDao keeps in tags.
     */
    public String[] getFields() {
        return tags;
    }
}
