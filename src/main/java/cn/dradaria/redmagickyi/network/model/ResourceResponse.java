/*
 * Models a list reply whose entries each pair a bot name with one downloadable resource item. The
 * item is described by a version, file URL, MD5 checksum, size, update text and an app version
 * range. Both nested types are non-static inner classes, so each instance needs an enclosing
 * ResourceResponse. The item's equals overload treats two items as the same download by URL and
 * checksum alone.
 */
package cn.dradaria.redmagickyi.network.model;

import java.util.List;

public class ResourceResponse {

    private int code;
    private String message;
    private int total;
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getTotal() {
        return total;
    }

    public List<Data> getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    public class Data {

        private int id;
        private String bot_name;
        /**
         * The one resource item for this bot. It may be null, and the item's equals overload
         * handles null only when it is the argument.
         */
        private OnlineResourceBotItem red_magic_bot_item;

        public int getId() {
            return id;
        }

        public String getBot_name() {
            return bot_name;
        }

        public OnlineResourceBotItem getRed_magic_bot_item() {
            return red_magic_bot_item;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setBot_name(String bot_name) {
            this.bot_name = bot_name;
        }

        public void setRed_magic_bot_item(OnlineResourceBotItem red_magic_bot_item) {
            this.red_magic_bot_item = red_magic_bot_item;
        }
    }

    public class OnlineResourceBotItem {

        private int id;
        /**
         * version_code is numeric while version_name is free text. Equality ignores both, so a
         * version bump with the same URL and MD5 still counts as the same item.
         */
        private long version_code;
        private String version_name;
        private String file_url;
        private String file_md5;
        private long file_size;
        private String update_description;
        private long min_app_version;
        private long max_app_version;

        // Two items are the same when both the file URL and the file MD5 match
        public boolean equals(OnlineResourceBotItem unity3DItem) {
            // The parameter type is OnlineResourceBotItem rather than Object, so this overloads
            // Object.equals instead of overriding it, and only calls whose argument has this
            // static type reach it. A null argument gives false. A null file_url or file_md5 on
            // this item throws NullPointerException, while the same nulls on the argument's side
            // just give false. Example: the same URL with a different MD5 gives false.
            return unity3DItem != null && getFile_url().equals(unity3DItem.getFile_url()) && getFile_md5().equals(unity3DItem.getFile_md5());
        }

        public int getId() {
            return id;
        }

        public long getVersion_code() {
            return version_code;
        }

        public String getVersion_name() {
            return version_name;
        }

        public String getFile_url() {
            return file_url;
        }

        public String getFile_md5() {
            return file_md5;
        }

        public long getFile_size() {
            return file_size;
        }

        public String getUpdate_description() {
            return update_description;
        }

        public long getMin_app_version() {
            return min_app_version;
        }

        public long getMax_app_version() {
            return max_app_version;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setVersion_code(long version_code) {
            this.version_code = version_code;
        }

        public void setVersion_name(String version_name) {
            this.version_name = version_name;
        }

        public void setFile_url(String file_url) {
            this.file_url = file_url;
        }

        public void setFile_md5(String file_md5) {
            this.file_md5 = file_md5;
        }

        public void setFile_size(long file_size) {
            this.file_size = file_size;
        }

        public void setUpdate_description(String update_description) {
            this.update_description = update_description;
        }

        public void setMin_app_version(long min_app_version) {
            this.min_app_version = min_app_version;
        }

        public void setMax_app_version(long max_app_version) {
            this.max_app_version = max_app_version;
        }

    }
}
