package com.talletia.weather.sdk.model.weather;

import java.util.ArrayList;

/**
 * The living indexes of a day (clothing, car wash, UV, ...).
 */
public class IndexInfoList extends ArrayList<IndexInfoList.IndexInfo> {

    /**
     * One index: its type code (0 clothing, 1 car wash, 2 exercise, 3 UV, 4 cold, 5 comfort,
     * 6 travel, 7 fishing, 8 shopping, 9 drying, 10 pollen), the server's type text and its level.
     */
    public static class IndexInfo {
        private int type;
        private String typeString;
        private String level;

        public IndexInfo() {
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getTypeString() {
            return typeString;
        }

        public void setTypeString(String typeString) {
            this.typeString = typeString;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }
    }
}
