/*
 * Holds one page's description as plain fields with getters and setters. No value is checked, and
 * fields stay null or false until they are set.
 */
package com.eltenix.source;

/**
 * A page of source_list.xml or registerPage: its name, the activity that shows it, and whether it
 * is a source and a media page.
 */
public class Page {
    private String pageName;
    private String packageName;
    private String activityName;
    private boolean srcPage;
    private boolean mediaPage;

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public boolean isSrcPage() {
        return srcPage;
    }

    public void setSrcPage(boolean srcPage) {
        this.srcPage = srcPage;
    }

    public boolean isMediaPage() {
        return mediaPage;
    }

    public void setMediaPage(boolean mediaPage) {
        this.mediaPage = mediaPage;
    }

    @Override
    public String toString() {
        // Reads like Page{radio, pkg/.Main, src:true, media:false}; names that were never set
        // print as null.
        return "Page{" + pageName + ", " + packageName + "/" + activityName
                + ", src:" + srcPage + ", media:" + mediaPage + "}";
    }
}
