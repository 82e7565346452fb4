/*
 * Describes one downloadable resource entry: the owning bot's id and name, an item id, the file
 * URL and size, a from/to version-code pair, a publish time, a version name and an update
 * description. It has no constructor and no logic, so every field keeps its Java default (0 or
 * null) until a setter runs.
 */
package cn.dradaria.redmagickyi.network.bean;

public class OnlineResourceItem {
    /**
     * Package-private, so code in this package can read and write these fields without the
     * setters.
     */
    int bot_id;
    int bot_item_id;
    String bot_name;
    long file_size;

    String file_url;

    /**
     * Paired with to_version_code; nothing here requires from to be less than or equal to to.
     */
    int from_version_code;

    /**
     * A long, unlike the string publish times held in EmailBean and NoticeBean.
     */
    long publish_time;
    int to_version_code;
    String update_description;
    String version_name;

    public int getBot_id() {
        return bot_id;
    }

    public int getBot_item_id() {
        return bot_item_id;
    }

    public String getBot_name() {
        return bot_name;
    }

    public long getFile_size() {
        return file_size;
    }

    public String getFile_url() {
        return file_url;
    }

    public int getFrom_version_code() {
        return from_version_code;
    }

    public long getPublish_time() {
        return publish_time;
    }

    public int getTo_version_code() {
        return to_version_code;
    }

    public String getUpdate_description() {
        return update_description;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setBot_id(int bot_id) {
        this.bot_id = bot_id;
    }

    public void setBot_item_id(int bot_item_id) {
        this.bot_item_id = bot_item_id;
    }

    public void setBot_name(String bot_name) {
        this.bot_name = bot_name;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public void setFrom_version_code(int from_version_code) {
        this.from_version_code = from_version_code;
    }

    public void setPublish_time(long publish_time) {
        this.publish_time = publish_time;
    }

    public void setTo_version_code(int to_version_code) {
        this.to_version_code = to_version_code;
    }

    public void setUpdate_description(String update_description) {
        this.update_description = update_description;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }
}
