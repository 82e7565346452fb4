/*
 * Pairs a status code with a list of mail ids and renders the ids as one comma-separated string
 * for use as a request parameter.
 */
package cn.dradaria.redmagickyi.network.bean;

import java.util.List;

public class EmailListBean {
    List<Integer> email_id_list;
    int status;

    public EmailListBean(int status, List<Integer> email_id_list) {
        this.status = status;
        this.email_id_list = email_id_list;
    }

    public List<Integer> getEmail_id_list() {
        return email_id_list;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Joins the ids in list order, e.g. [3, 7, 12] gives "3,7,12"; a null or empty list gives "",
     * and a null element is written as "null".
     */
    public String listToString() {
        if (email_id_list == null) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (int i = 0, size = email_id_list.size(); i < size; i++) {
            str.append(email_id_list.get(i)).append(",");
        }
        if (str.length() == 0) {
            return "";
        }
        // drop the trailing comma
        return str.substring(0, str.length() - 1);
    }

    public void setEmail_id_list(List<Integer> email_id_list) {
        this.email_id_list = email_id_list;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
