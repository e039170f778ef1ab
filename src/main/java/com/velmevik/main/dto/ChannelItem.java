/*
 * Holds one channel's playlist data together with its display state and two cached guide
 * programmes. The fields are filled positionally by a 21-argument constructor. Most fields are
 * read-only, while favourite, password, show and the numbering can change later. The live
 * programme is reloaded from TVProgramManager lazily once it has ended. The archive programme is
 * replaced on every archive lookup.
 */
package com.velmevik.main.dto;

import com.velmevik.main.managers.TVProgramManager;
import com.velmevik.main.time.AnyPlayer2Time;

public class ChannelItem {

    private int id;
    private String group;
    private String title;
    private String url;
    private String iconUrl;
    private int tvgRec;
    private int catchupDays;
    private String catchupType;
    /**
     * Cached live programme; getTVProgramLive replaces it once its stop time is not in the future.
     */
    private TVProgramItem tvProgramLive;
    /**
     * Holds whichever programme the last getTVProgramArchive(ms) call returned.
     */
    private TVProgramItem tvProgramArchive;
    private boolean recent;
    private int num;
    private String numUIStr;
    private int imageId;
    private String imageFileName;
    private boolean favorite;
    private boolean checked;
    private String password;
    private boolean checkedPassword;
    private boolean show;
    private boolean checkedShow;

    /**
     * Arguments map to the fields in declaration order. Swapping two of the same type, such as the
     * many booleans, compiles silently.
     */
    public ChannelItem(int id, String group, String title, String url, String iconUrl, int tvgRec, int catchupDays, String catchupType, TVProgramItem tvProgramLive, TVProgramItem tvProgramArchive, boolean recent, int num, String numUIStr, int imageId, String imageFileName, boolean favorite, boolean checked, String password, boolean checkedPassword, boolean show, boolean checkedShow) {
        this.id = id;
        this.group = group;
        this.title = title;
        this.url = url;
        this.iconUrl = iconUrl;
        this.tvgRec = tvgRec;
        this.catchupDays = catchupDays;
        this.catchupType = catchupType;
        this.tvProgramLive = tvProgramLive;
        this.tvProgramArchive = tvProgramArchive;
        this.recent = recent;
        this.num = num;
        this.numUIStr = numUIStr;
        this.imageId = imageId;
        this.imageFileName = imageFileName;
        this.favorite = favorite;
        this.checked = checked;
        this.password = password;
        this.checkedPassword = checkedPassword;
        this.show = show;
        this.checkedShow = checkedShow;
    }

    public int getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getTvgRec() {
        return tvgRec;
    }

    public int getCatchupDays() {
        return catchupDays;
    }

    public String getCatchupType() {
        return catchupType;
    }

    /**
     * Sets the cache directly. A programme set here is still reloaded on the next read if its stop
     * time has already passed.
     */
    public void setTvProgramLive(TVProgramItem tvProgramLive) {
        this.tvProgramLive = tvProgramLive;
    }

    public TVProgramItem getTvProgramArchive() {
        return tvProgramArchive;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getNumUIStr() {
        return numUIStr;
    }

    public void setNumUIStr(String numUIStr) {
        this.numUIStr = numUIStr;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /** Loads the live programme from the guide when none is held or the held one has ended. */
    public TVProgramItem getTVProgramLive() {
        // The check uses <= so a programme ending exactly now is treated as over. For example,
        // with stop 1000 and now 1000 the guide is queried again.
        if (tvProgramLive == null || tvProgramLive.getStop() <= AnyPlayer2Time.nowMs()) tvProgramLive = TVProgramManager.shared().getTVProgramLive(id, title);
        return tvProgramLive;
    }

    /** The programme airing at ms; it becomes the held archive programme. */
    public TVProgramItem getTVProgramArchive(long ms) {
        // Queries the guide on every call without checking the held value, so two calls with
        // different ms can return different programmes.
        tvProgramArchive = TVProgramManager.shared().getTVProgramArchive(id, title, ms);
        return tvProgramArchive;
    }

}
