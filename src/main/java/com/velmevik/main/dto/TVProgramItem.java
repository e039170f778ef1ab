package com.velmevik.main.dto;

public class TVProgramItem {

    private int id;
    private int channelId;
    private String channelName;
    private String title;
    private String details;
    private long start;
    private long stop;
    private String imageUrl;
    private String urlArchive;
    private String imageFileName;
    private String date;
    private String time;
    private float progressLive;
    private String progressLiveStr;
    private boolean live;
    private String passedStr;
    private String durationStr;
    private String leftStr;
    private boolean showDate;
    private int status;
    private boolean selected;
    private float progress;
    private String date2;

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

    public void setId(int id) {
        this.id = id;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getStop() {
        return stop;
    }

    public void setStop(long stop) {
        this.stop = stop;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrlArchive() {
        return urlArchive;
    }

    public void setUrlArchive(String urlArchive) {
        this.urlArchive = urlArchive;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public float getProgressLive() {
        return progressLive;
    }

    public void setProgressLive(float progressLive) {
        this.progressLive = progressLive;
    }

    public String getProgressLiveStr() {
        return progressLiveStr;
    }

    public void setProgressLiveStr(String progressLiveStr) {
        this.progressLiveStr = progressLiveStr;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public String getPassedStr() {
        return passedStr;
    }

    public void setPassedStr(String passedStr) {
        this.passedStr = passedStr;
    }

    public String getDurationStr() {
        return durationStr;
    }

    public void setDurationStr(String durationStr) {
        this.durationStr = durationStr;
    }

    public String getLeftStr() {
        return leftStr;
    }

    public void setLeftStr(String leftStr) {
        this.leftStr = leftStr;
    }

    public boolean getShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public String getDate2() {
        return date2;
    }

    public void setDate2(String date2) {
        this.date2 = date2;
    }

}
