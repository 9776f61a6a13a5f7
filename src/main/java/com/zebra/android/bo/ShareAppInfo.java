/*
 * Describes one app that can receive a share: its package and launcher names, label and icon, plus
 * a level and a free-form tag. equals and hashCode rest only on the four descriptive fields. Two
 * entries that differ just in level or tag therefore compare equal and collide in hash-based sets.
 */
package com.zebra.android.bo;

import android.graphics.drawable.Drawable;

public class ShareAppInfo {

    // componentName's packageName
    private String packageName;
    // componentName's launcherName
    private String launcherName;
    // label of resolveInfo
    private String label;
    // icon drawable of resolveInfo
    private Drawable icon;
    // 最佳支持的分享app的级别
    private int level;
    /**
     * A free-form label that equals, hashCode and toString all leave out.
     */
    private String tag;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public ShareAppInfo() {
    }

    /**
     * Leaves level at 0 and tag null.
     */
    public ShareAppInfo(String packageName, String launcherName, String label,
            Drawable icon) {
        super();
        this.packageName = packageName;
        this.launcherName = launcherName;
        this.label = label;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLauncherName() {
        return launcherName;
    }

    public void setLauncherName(String launcherName) {
        this.launcherName = launcherName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the four fields in the same order that equals checks them, using 31 as the
        // multiplier and 0 for null, so equal objects get equal hashes.
        result = prime * result + ((icon == null) ? 0 : icon.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((launcherName == null) ? 0 : launcherName.hashCode());
        result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // ShareAppInfo.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ShareAppInfo other = (ShareAppInfo) obj;
        // Each field is compared null-safely: two nulls match, and one null against a value does
        // not. The icon relies on the Drawable's own equals.
        if (icon == null) {
            if (other.icon != null) {
                return false;
            }
        } else if (!icon.equals(other.icon)) {
            return false;
        }
        if (label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!label.equals(other.label)) {
            return false;
        }
        if (launcherName == null) {
            if (other.launcherName != null) {
                return false;
            }
        } else if (!launcherName.equals(other.launcherName)) {
            return false;
        }
        if (packageName == null) {
            if (other.packageName != null) {
                return false;
            }
        } else if (!packageName.equals(other.packageName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints level but not tag.
        return "ShareAppInfo{" +
                "level=" + level +
                ", packageName='" + packageName + '\'' +
                ", launcherName='" + launcherName + '\'' +
                ", label='" + label + '\'' +
                ", icon=" + icon +
                '}';
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
