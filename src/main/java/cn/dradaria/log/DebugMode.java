/*
 * Switches the SDK between three modes, each setting a log level in LogSettings and the matching
 * BuildMode value.
 */
package cn.dradaria.log;

import cn.dradaria.errors.LogSettings;
import cn.dradaria.buildmode.BuildMode;

/**
 *	调试模式，控制sdk内日志输出级别
 *
 */
public class DebugMode {

	public enum Mode {
	    RELEASE, TEST, DEV
	}
	
	/**
	 * 设置调试模式
	 * @param mode
	 */
	public static void setMode(Mode mode) {
		
		// DEV gives level 0 and TEST gives level 1; RELEASE falls to the default, level 2. A null
		// mode throws NullPointerException.
		switch (mode) {
		case DEV:
			applyDevMode();
			break;
		case TEST:
			applyTestMode();
			break;
		default:
			applyReleaseMode();
			break;
		}
		
	}
	
	private static void applyReleaseMode() {
		LogSettings.setLevel(2);
		BuildMode.setMode(BuildMode.Mode.RELEASE);
	}
	
	private static void applyTestMode() {
		LogSettings.setLevel(1);
		BuildMode.setMode(BuildMode.Mode.TEST);
	}

	private static void applyDevMode() {
		LogSettings.setLevel(0);
		BuildMode.setMode(BuildMode.Mode.DEBUG);
	}

}
