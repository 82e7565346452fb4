/*
 * Groups runtime permissions into one system request: a request code for the prompt, plus groups
 * that each tie a message resource to their permissions. The constructor flattens the groups'
 * permissions into a single array in insertion order. The Builder is the only way to create
 * instances.
 */
package cn.dradaria.redmagickyi.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionRequest {

    private int requestCode;
    private String[] permissions;
    private List<PermissionGroup> groups;

    /**
     * Example: groups [CAMERA] and [READ, WRITE] give permissions [CAMERA, READ, WRITE], and no
     * groups give an empty array. The groups list is the builder's own list, so build once, after
     * all addGroup calls.
     */
    private PermissionRequest(Builder builder) {
        this.requestCode = builder.requestCode;
        this.groups = builder.groups;
        List<String> tempPermissions = new ArrayList<>();
        for (PermissionGroup group : groups) {
            tempPermissions.addAll(Arrays.asList(group.permissions));
        }
        this.permissions = tempPermissions.toArray(new String[tempPermissions.size()]);
    }


    public List<PermissionGroup> getGroups() {
        return groups;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public static class PermissionGroup {
        // String resource describing this group, shown when it is denied
        private int requestCode;
        private String[] permissions;

        private PermissionGroup(int requestCode, String[] permissions) {
            this.requestCode = requestCode;
            this.permissions = permissions;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public String[] getPermissions() {
            return permissions;
        }
    }

    public static class Builder {

        int requestCode;
        List<PermissionGroup> groups;

        public Builder(int requestCode) {
            this.requestCode = requestCode;
            this.groups = new ArrayList<>();
        }

        /**
         * Appends in call order, which sets the order of the permissions and of the messages in
         * the denied dialog; returns this for chaining.
         */
        public Builder addGroup(int requestCode, String[] permissions) {
            groups.add(new PermissionGroup(requestCode, permissions));
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }


}
