/*
 * Gson-mapped reply envelope: an integer status from "code" and a typed payload from "data".
 */
package cn.dradaria.redmagickyi.user.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApiResponse<T> implements Serializable {
    @SerializedName("code")
    public int code;

    @SerializedName("data")
    public T data;
}
