/*
 * Models an alert reply whose top level is a JSON array. Because the class extends ArrayList of
 * Alerts, Gson can fill it directly from that array. No field has @SerializedName, so each JSON
 * key must equal the Java field name, capitals included. Nested classes hold the localized
 * description and the affected areas.
 */
package com.talletia.mifavor.weather.sdk.api.common;

import java.util.ArrayList;
import java.util.List;

public class Alerts_Struct extends ArrayList<Alerts_Struct.Alerts> {

    public static class Alerts {

        private String Type;
        private String MobileLink;
        /**
         * Boxed, so a missing or null key yields null rather than 0; unboxing it without a check
         * throws.
         */
        private Integer Priority;
        private String Category;
        private String Source;
        private String Link;
        private DescriptionBean Description;
        private String CountryCode;
        private Integer AlertID;
        /**
         * Null when the alert has no "Area" key. Otherwise it holds one entry per JSON array
         * element, in array order.
         */
        private List<AreaBean> Area;

        public String getMobileLink() {
            return MobileLink;
        }

        public Integer getPriority() {
            return Priority;
        }

        public DescriptionBean getDescription() {
            return Description;
        }

        public List<AreaBean> getArea() {
            return Area;
        }

        /**
         * Only the localized text has an accessor; the English text is filled but can be read only
         * by reflection.
         */
        public static class DescriptionBean {

            private String English;
            private String Localized;

            public String getLocalized() {
                return Localized;
            }
        }

        public static class AreaBean {

            private String EndTime;
            private LastActionBean LastAction;
            private String Name;
            private String StartTime;
            /**
             * Both epoch values are Integer, so a missing key gives null, and a value beyond the
             * int range fails parsing of the whole reply.
             */
            private Integer EpochStartTime;
            private String Text;
            private Integer EpochEndTime;

            public String getName() {
                return Name;
            }

            public String getText() {
                return Text;
            }

            public static class LastActionBean {

                private String English;
                private String Localized;
            }
        }
    }
}
