/*
 * Reads and writes a small text configuration in the device-protected storage area, so it can be
 * reached before the user unlocks the device. Both methods lock on UnityConfigFile.class,
 * readConfig through synchronized and writeConfig through a block, so a read never interleaves
 * with a write. Errors are logged and swallowed: a failed read returns an empty string and a
 * failed write leaves whatever the stream managed to write.
 */
package cn.dradaria.redmagickyi.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UnityConfigFile {

    private static String TAG = "FileUtils";
    /**
     * Appended to the cache directory path with no separator, so the file sits beside that
     * directory under a name such as "cacheconfig.txt".
     */
    private static String CONFIG_FILE_NAME = "config.txt";


    /**
     * @return 读取unity配置
     */
    public static synchronized String readConfig(Context context) {
        File textFile = new File(context.createDeviceProtectedStorageContext().getCacheDir() + CONFIG_FILE_NAME);
        FileInputStream fis = null;
        try {
            // Creates an empty file if none exists, so a first read returns an empty string
            // instead of failing.
            textFile.createNewFile();
            fis = new FileInputStream(textFile);
            // One read of at most 1024 bytes: longer content is cut off there, and the unused zero
            // bytes are stripped by trim below.
            byte[] readbyte = new byte[1024];
            //读取的内容写入到 readbyte 字节数组中
            fis.read(readbyte);
            FileDescriptor fd = fis.getFD();
            fd.sync();
            fis.close();
            // Decodes with the platform default charset; trim also removes leading and trailing
            // spaces and newlines from the stored value.
            return (new String(readbyte)).trim();

        } catch (Exception e) {
            Log.i(TAG, "getUnityConfigData ERROR:" + e.getMessage());
            e.printStackTrace();
        } finally {
            // The stream may already be closed in the try block; closing a FileInputStream again
            // has no effect.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }


    /**
     * @param infoStr 写入unity配置
     */
    public static void writeConfig(Context context, String infoStr) {
        File textFile = new File(context.createDeviceProtectedStorageContext().getCacheDir() + CONFIG_FILE_NAME);
        FileOutputStream fos = null;
        String info = infoStr;
        try {
            // Same lock as readConfig, so a writer never truncates the file while a reader is in
            // the middle of it.
            synchronized (UnityConfigFile.class) {
                textFile.createNewFile();
                // Opening without append truncates the file, so each write replaces the whole
                // configuration.
                fos = new FileOutputStream(textFile);
                // String concatenation turns a null argument into the text "null" instead of
                // throwing.
                info = "" + info;
                byte[] buffer = info.getBytes();
                fos.write(buffer);
                FileDescriptor fd = fos.getFD();
                // sync forces the bytes to storage before the stream closes.
                fd.sync();
                fos.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "SetUnityConfigData ERROR:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
