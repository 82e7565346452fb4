/*
 * Holds an account name and password, set through two setters; the class has no getters.
 */
package cn.dradaria.redmagickyi.user.model;

public class AccountParams {

    private String account;
    private String password;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
