/*
 * Immutable value of four strings that crosses process boundaries as a Parcelable; writeToParcel
 * and CREATOR must agree on field order, since a parcel carries no field names.
 */
package cn.dradaria.accountsdk.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The system account the account service reports: user name, nick name, and the token and IV seed
 * the app's SSO login uses. Written to a parcel in that order.
 */
public class AccountInfo2 implements Parcelable {
    private final String userName;
    private final String nickName;
    private final String token;
    private final String ivSeed;

    public AccountInfo2(String userName, String nickName, String token, String ivSeed) {
        this.userName = userName;
        this.nickName = nickName;
        this.token = token;
        this.ivSeed = ivSeed;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getToken() {
        return token;
    }

    public String getIvSeed() {
        return ivSeed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order userName, nickName, token, ivSeed is the read order in createFromParcel;
        // adding, removing or reordering a field means changing both, or every later string lands
        // in the wrong field.
        dest.writeString(userName);
        dest.writeString(nickName);
        dest.writeString(token);
        dest.writeString(ivSeed);
    }

    public static final Creator<AccountInfo2> CREATOR = new Creator<AccountInfo2>() {
        @Override
        public AccountInfo2 createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four readString calls take the
            // strings in the order writeToParcel wrote them.
            return new AccountInfo2(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AccountInfo2[] newArray(int size) {
            return new AccountInfo2[size];
        }
    };
}
