// Stand-in for the maker's Unity bridge library (com.nubia.androidforunity): the listener Unity's
// messages are delivered to.
package com.nubia.androidforunity;

public interface UnityToAndroidCallback {
    void OnUnityMessage(String json);
}
