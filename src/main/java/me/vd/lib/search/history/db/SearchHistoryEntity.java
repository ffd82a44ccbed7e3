/*
 * A Room row of search_history. Each search inserts one, so a keyword searched again shows up in
 * several rows that differ in id and time.
 */
package me.vd.lib.search.history.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One searched keyword of one user, with the time it was searched (UTC milliseconds).
 */
@Entity(tableName = "search_history")
public class SearchHistoryEntity {

    /**
     * Left at 0 on insert so that Room assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;

    private long uid;

    private String content;

    private long time;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
