// Stand-in for the maker's Unity bridge library (com.nubia.androidforunity). One listener (the last
// one set wins). sendToAndroid hands the JSON to it at once; sendToUnity keeps each message so a
// test or run can read what the app asked of Unity. When a player first resumes, playScene sends
// the listener, on the main thread, the messages a loaded scene sends, read from a JSON array in
// the file named by system property "unity.scene" (default stubs/unity-scene.json).
package com.nubia.androidforunity;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class UnityUtils {
    public static final String SCENE_PROPERTY = "unity.scene";
    private static final String TAG = "UnityUtils";
    private static UnityUtils instance;

    private volatile UnityToAndroidCallback listener;
    private final List<String> toUnity = new ArrayList<>();

    public static synchronized UnityUtils Instance() {
        if (instance == null) {
            instance = new UnityUtils();
        }
        return instance;
    }

    public void setUnityToAndroidListen(UnityToAndroidCallback callback) {
        listener = callback;
    }

    public void sendToAndroid(String json) {
        UnityToAndroidCallback l = listener;
        if (l != null) {
            l.OnUnityMessage(json);
        }
    }

    public synchronized void sendToUnity(String json) {
        toUnity.add(json);
    }

    /** The messages sent to Unity so far, oldest first; the record is emptied. */
    public synchronized List<String> takeSentToUnity() {
        List<String> sent = new ArrayList<>(toUnity);
        toUnity.clear();
        return sent;
    }

    /** Sends the scene file's messages to the listener, in order, on the main thread. */
    public void playScene() {
        final List<String> messages = new ArrayList<>();
        try {
            String path = System.getProperty(SCENE_PROPERTY, "stubs/unity-scene.json");
            JSONArray scene = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (int i = 0; i < scene.length(); i++) {
                messages.add(scene.getJSONObject(i).toString());
            }
        } catch (Exception e) {
            Log.w(TAG, "no scene to play: " + e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String message : messages) {
                    sendToAndroid(message);
                }
            }
        });
    }
}
