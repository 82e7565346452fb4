/*
 * Stand-in for the vendor device-id client (cn.dradaria.upgrade.deviceid.DeviceIdClient): reads the
 * VAID from the device-id content provider, or gives null where the device has none.
 */
package cn.dradaria.upgrade.deviceid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DeviceIdClient {

    private final String providerUri;
    private Context context;

    public DeviceIdClient(String providerUri, int type) {
        this.providerUri = providerUri;
    }

    public void init(Context context, boolean unused) {
        this.context = context.getApplicationContext();
    }

    /** The first column of the provider's first row, or null. */
    public String getVaid() {
        if (context == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(providerUri), null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // no provider, or it refused the query
        }
        return null;
    }
}
