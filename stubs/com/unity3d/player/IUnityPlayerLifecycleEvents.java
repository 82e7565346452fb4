// Stand-in for Unity's IUnityPlayerLifecycleEvents (Unity's player library is not in this build).
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
