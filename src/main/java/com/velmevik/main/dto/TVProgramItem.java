/*
 * Holds one guide programme: its identity, channel, start and stop times, and display strings and
 * progress values fixed when it is built. The 23-argument constructor fills fields positionally.
 * Only the selected flag can change afterwards, so progress and the live state reflect the moment
 * of construction and go stale as time passes. ChannelItem reads getStop to decide when a cached
 * live programme must be reloaded.
 */
package com.velmevik.main.dto;

public class TVProgramItem {

    private int id;
    private int channelId;
    private String channelName;
    private String title;
    private String details;
    private long start;
    /**
     * ChannelItem compares this against AnyPlayer2Time.nowMs(), so it is read as a millisecond
     * time on that clock.
     */
    private long stop;
    private String imageUrl;
    private String urlArchive;
    private String imageFileName;
    private String date;
    private String time;
    /**
     * The progress values, their strings and live are snapshots from construction. A new item must
     * be built to see updated progress.
     */
    private float progressLive;
    private String progressLiveStr;
    private boolean live;
    private String passedStr;
    private String durationStr;
    private String leftStr;
    private boolean showDate;
    private int status;
    /**
     * The only field with a setter, so a list can move its selection without rebuilding items.
     */
    private boolean selected;
    private float progress;
    private String date2;

    /**
     * Arguments follow the field declaration order. Many share a type (String, float, boolean), so
     * a misordered call still compiles.
     */
    public TVProgramItem(int id, int channelId, String channelName, String title, String details, long start, long stop, String imageUrl, String urlArchive, String imageFileName, String date, String time, float progressLive, String progressLiveStr, boolean live, String passedStr, String durationStr, String leftStr, boolean showDate, int status, boolean selected, float progress, String date2) {
        this.id = id;
        this.channelId = channelId;
        this.channelName = channelName;
        this.title = title;
        this.details = details;
        this.start = start;
        this.stop = stop;
        this.imageUrl = imageUrl;
        this.urlArchive = urlArchive;
        this.imageFileName = imageFileName;
        this.date = date;
        this.time = time;
        this.progressLive = progressLive;
        this.progressLiveStr = progressLiveStr;
        this.live = live;
        this.passedStr = passedStr;
        this.durationStr = durationStr;
        this.leftStr = leftStr;
        this.showDate = showDate;
        this.status = status;
        this.selected = selected;
        this.progress = progress;
        this.date2 = date2;
    }

    public int getId() {
        return id;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public long getStart() {
        return start;
    }

    public long getStop() {
        return stop;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrlArchive() {
        return urlArchive;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public float getProgressLive() {
        return progressLive;
    }

    public String getProgressLiveStr() {
        return progressLiveStr;
    }

    public boolean isLive() {
        return live;
    }

    public String getPassedStr() {
        return passedStr;
    }

    public boolean getShowDate() {
        return showDate;
    }

    public int getStatus() {
        return status;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public float getProgress() {
        return progress;
    }

    public String getDate2() {
        return date2;
    }

}
