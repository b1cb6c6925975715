/*
 * Maps integer window-state codes to their "k"-prefixed names.
 */
package org.chromium.arc.applauncher;

public class ChromeWindowState {
	
	public static String toString(int code) {
		switch (code) {
			case -1:
				
				return "kNull";
			case 0:
				
				return "kDefault";
			case 1:
				
				return "kNormal";
			case 2:
				
				return "kMinimized";
			case 3:
				
				return "kMaximized";
			case 4:
				
				return "kInactive";
			case 5:
				
				return "kFullscreen";
			case 6:
				
				return "kLeftSnapped";
			case 7:
				
				return "kRightSnapped";
			case 8:
				
				return "kAutoPositioned";
			case 9:
				
				return "kPinned";
			case 10:
				
				return "kTrustedPinned";
			case 11:
				
				return "kPip";
			// Values below -1 and above 11 land here.
			default:
				return "invalid";
		}
	}
}
