/*
 * Maps a numeric server error code to a string resource id for display, and returns the caller's
 * default for any code not listed. Checks run top to bottom and the first match wins. Several
 * codes share one resource; for example, 1501, 1502, 1504 and 1505 all give system_error.
 */
package cn.dradaria.redmagickyi.user.account;

import cn.dradaria.redmagickyi.R;

public class ErrorMessageMapper {
    /**
     * Example: 2027 matches the second half of its check and returns send_ems_number_max, while
     * 9999 fails every check and returns defaultResId. Each code appears in only one check, so
     * reordering the checks does not change any result.
     */
    public static int getErrorStringRes(int errorCode, int defaultResId) {
        if ((errorCode == 1504) || (errorCode == 1505)) {
            return R.string.system_error;
        }
        if (errorCode == 2000) {
            return R.string.account_error;
        }
        if (errorCode == 2001) {
            return R.string.password_error;
        }
        // cache_code_error is also returned for 2024, 2025 and 2026 further down.
        if ((errorCode == 2040) || (errorCode == 2041)) {
            return R.string.cache_code_error;
        }
        if ((errorCode == 2021) || (errorCode == 2027)) {
            return R.string.send_ems_number_max;
        }
        if (errorCode == 2022) {
            return R.string.send_ems_high_frequency;
        }
        if (errorCode == 2003) {
            return R.string.safe_answer_error;
        }
        if (errorCode == 2004) {
            return R.string.section_register_by_email_email_error;
        }
        if ((errorCode == 2005) || (errorCode == 2006)) {
            return R.string.email_already_register;
        }
        if ((errorCode == 2030) || (errorCode == 2028)) {
            return R.string.send_email_failed;
        }
        if (errorCode == 2033) {
            return R.string.send_email_high_frequency;
        }
        if (errorCode == 2007) {
            return R.string.email_no_register_error;
        }
        if (errorCode == 2012) {
            return R.string.section_register_by_mobile_number_error;
        }
        if ((errorCode == 2013) || (errorCode == 2014)) {
            return R.string.phone_number_register_already;
        }
        // 2008 and 2128 reach the same message through separate checks.
        if (errorCode == 2008) {
            return R.string.login_account_input_error;
        }
        if (errorCode == 2128) {
            return R.string.login_account_input_error;
        }
        if (errorCode == 2015) {
            return R.string.phone_number_no_register_error;
        }
        if (errorCode == 2016) {
            return R.string.user_not_already;
        }
        if ((errorCode == 2009) || (errorCode == 2010)) {
            return R.string.user_name_register_already;
        }
        if (errorCode == 2011) {
            return R.string.user_name_not_already;
        }
        if (errorCode == 2102) {
            return R.string.account_token_expired;
        }
        if (errorCode == 1500) {
            return R.string.param_error;
        }
        if ((errorCode == 2103) || (errorCode == 2104) || (errorCode == 2105)) {
            return R.string.update_avatar_fail;
        }
        if ((errorCode == 2024) || (errorCode == 2025) || (errorCode == 2026)) {
            return R.string.cache_code_error;
        }

        if ((errorCode == 1501) || (errorCode == 1502)) {
            return R.string.system_error;
        }
        if (errorCode == 2023) {
            return R.string.send_ems_failed;
        }

        return defaultResId;
    }
}
