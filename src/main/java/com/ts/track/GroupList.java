package com.ts.track;

/**
 * One customer group of the group picker. Id -1 stands for all groups.
 */
public class GroupList {
    private int group_id;
    private String group_name;

    public GroupList(int group_id, String group_name) {
        this.group_id = group_id;
        this.group_name = group_name;
    }

    public int getGroup_id() {
        return group_id;
    }

    public String getGroup_name() {
        return group_name;
    }
}
