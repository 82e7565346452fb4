/*
 * Numeric IDs for the msgID field of the JSON messages exchanged with Unity, held as interface
 * constants, which are implicitly public, static and final. All values are distinct, so a single
 * code names exactly one message.
 */
package cn.dradaria.redmagickyi.unity;

public interface UAMessageIDS {
	public static final int DO_PLAY = 1000;
	/**
	 * 999 is the fallback ID the message parser keeps when a message has no msgID field, so none
	 * of the real messages uses it.
	 */
	public static final int MESSAGE_DEFAULT = 999;
	public static final int CHANGE_BG = 1001;
    @Deprecated
	public static final int CHANGE_VOLUME = 1002;
	public static final int WEATHER_MOTION = 1003;
	public static final int CHARGE_TYPE = 1005;
	public static final int FOCUS_LEN = 1006;
	public static final int SCENE_CAPTURE = 1007;
    @Deprecated
	public static final int SET_MUTE = 1008;
	public static final int SCENE_SWITCH = 1010;
	public static final int SCENE_BLUR = 1012;
	public static final int BUNDLE_UPDATE = 1013;
	public static final int SEND_BACKGROUNG = 1015;
	public static final int SCENE_READY = 2000;
	public static final int TOUCH_MOTION = 2001;
	public static final int BG_LIST = 2003;
	public static final int AUDIO_LIST = 2004;
	public static final int MOTION_LIST = 2005;
	public static final int MODEL_LOADED = 2007;
	public static final int RECEIVED_SCENE_CONFIG = 2008;
	public static final int RECEIVED_AUDIO_ACTION = 2009;

	/**
	 * These four IDs fall between the numbered blocks above. Any new ID must avoid every value
	 * already listed, not only those nearby.
	 */
	public static final int IS_UNITY_PREVIEW = 1017;
	public static final int IDLE_STATE = 1018;
	public static final int SEND_UNITY_WALLPAPER_FINISH = 1016;
	public static final int SEND_SCENE_CONFIG = 1019;
}
