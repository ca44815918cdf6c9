/*
 * Translates Android key codes into the integer key values defined here. keyCodeToASCII first
 * records Alt and Shift presses in static flags, then toASCII maps the code through one switch.
 * Because the flags persist between calls, both key-down and key-up events must pass through
 * keyCodeToASCII for the Alt digit layer to switch on and off.
 */
package core.keys;

import android.view.KeyEvent;

public class SDLKeys 
{
    public static final String TAG = "SDLkeys";
    
    /**
     * Arrow, modifier and pause keys take values from 255 upward, above the printable codes in
     * sc_*, while backspace, space, enter, tab and escape below use their ASCII codes.
     */
    public static final int K_PAUSE          = 255;
    public static final int K_UPARROW        = 273;
    public static final int K_DOWNARROW      = 274;
    public static final int K_RIGHTARROW     = 275;
    public static final int K_LEFTARROW      = 276;
    public static final int K_ALT            = 308;
    public static final int K_CTRL           = 306;
    public static final int K_SHIFT          = 304;
    public static final int K_BACKSPACE      = 8;
    /**
     * Shares the value 32 with K_SPACE, so the two cannot be told apart by value.
     */
    public static final int K_DEV_BACK       = 32;
    
    public static final int K_INS            = 147;
    public static final int K_DEL            = 148;
    public static final int K_PGDN           = 149;
    public static final int K_PGUP           = 150;
    public static final int K_HOME           = 151;
    public static final int K_END            = 152;
    
       
    public static final int K_SPACE          = 32;
    public static final int K_ENTER          = 13;
    public static final int K_TAB            = 9;
    public static final int K_ESCAPE         = 27;
    
    /**
     * Function keys run consecutively from F1 at 282 to F15 at 296, so Fn is 281 + n; for example,
     * F10 is 291.
     */
    public static final int SDLK_F1          = 282;
	public static final int SDLK_F2          = 283;
	public static final int SDLK_F3          = 284;
	public static final int SDLK_F4          = 285;
	public static final int SDLK_F5          = 286;
	public static final int SDLK_F6          = 287;
	public static final int SDLK_F7          = 288;
	public static final int SDLK_F8          = 289;
	public static final int SDLK_F9          = 290;
	public static final int SDLK_F10         = 291;
	public static final int SDLK_F11         = 292;
	public static final int SDLK_F12         = 293;
	public static final int SDLK_F13         = 294;
	public static final int SDLK_F14         = 295;
	public static final int SDLK_F15         = 296;
	                    	
	/**
	 * Keypad digits occupy 256 to 265, so keypad n is 256 + n.
	 */
	public static final int SDLK_KP0         = 256;
	public static final int SDLK_KP1         = 257;
	public static final int SDLK_KP2         = 258;
	public static final int SDLK_KP3         = 259;
	public static final int SDLK_KP4         = 260;
	public static final int SDLK_KP5         = 261;
	public static final int SDLK_KP6         = 262;
	public static final int SDLK_KP7         = 263;
	public static final int SDLK_KP8         = 264;
	public static final int SDLK_KP9         = 265;
	
	/**
	 * Digit codes equal the ASCII values of '0' to '9'.
	 */
	public static final int sc_0 = 48;
	public static final int	sc_1 = 49;
	public static final int sc_2 = 50;
	public static final int sc_3 = 51;
	public static final int sc_4 = 52;
	public static final int sc_5 = 53;
	public static final int sc_6 = 54;
	public static final int sc_7 = 55;
	public static final int sc_8 = 56;
	public static final int sc_9 = 57;
	
	/**
	 * Letters use lowercase ASCII from 'a' = 97 to 'z' = 122; toASCII returns no uppercase values.
	 */
	public static final int sc_A = 97;
	public static final int sc_B = 98;
	public static final int sc_C = 99;
	public static final int sc_D = 100;
	public static final int sc_E = 101;
	public static final int sc_F = 102;
	public static final int sc_G = 103;
	public static final int sc_H = 104;
	public static final int sc_I = 105;
	public static final int sc_J = 106;
	public static final int sc_K = 107;
	public static final int sc_L = 108;
	public static final int sc_M = 109;
	public static final int sc_N = 110;
	public static final int sc_O = 111;
	public static final int sc_P = 112;
	public static final int sc_Q = 113;
	public static final int sc_R = 114;
	public static final int sc_S = 115;
	public static final int sc_T = 116;
	public static final int sc_U = 117;
	public static final int sc_V = 118;
	public static final int sc_W = 119;
	public static final int sc_X = 120;
	public static final int sc_Y = 121;
	public static final int sc_Z = 122;
	
	/**
	 * Modifier state is shared by all callers across calls and is set only by keyCodeToASCII, so
	 * it reflects the last modifier event seen.
	 */
	private static boolean mShiftKeyPressed;
	private static boolean mAltKeyPressed;
	
	/**
	 * Pass isDown true on press and false on release. The flags are updated before translation, so
	 * the Alt key's own event already sees its new state, and toASCII's result is returned
	 * unchanged.
	 */
	public static int keyCodeToASCII(int keyCode, boolean isDown) 
	{
		//
		// Save Shift/Alt status
		//
		switch (keyCode) {
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
				mAltKeyPressed = isDown;
				break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				mShiftKeyPressed = isDown;
				break;
		}
		return toASCII(keyCode);
	}
		
	/**
	 * Map Android Key constants to ascii
	 */
	private static int toASCII(int keyCode) 
	{
		int ret = 0;
		switch (keyCode) {
		// Back and Menu both yield escape, and Search yields space.
		case KeyEvent.KEYCODE_BACK:
			return K_ESCAPE;
		case KeyEvent.KEYCODE_MENU:
			return K_ESCAPE;
		case KeyEvent.KEYCODE_SEARCH:
			return K_SPACE;
		case KeyEvent.KEYCODE_0:
			return sc_0;
		case KeyEvent.KEYCODE_1:
			return sc_1;	
		case KeyEvent.KEYCODE_2:
			return sc_2;
		case KeyEvent.KEYCODE_3:
			return sc_3;
		case KeyEvent.KEYCODE_4:
			return sc_4;
		case KeyEvent.KEYCODE_5:
			return sc_5;
		case KeyEvent.KEYCODE_6:
			return sc_6;
		case KeyEvent.KEYCODE_7:
			return sc_7;
		case KeyEvent.KEYCODE_8:
			return sc_8;
		case KeyEvent.KEYCODE_9:
			return sc_9;		
		case KeyEvent.KEYCODE_A:
			return sc_A;
		case KeyEvent.KEYCODE_B:
			return sc_B;
		case KeyEvent.KEYCODE_C:
			return sc_C;
		// Punctuation returns raw ASCII: 44 is ',', 46 is '.' and 47 is '/'.
		case KeyEvent.KEYCODE_COMMA:
			return 44;
		case KeyEvent.KEYCODE_PERIOD:
			return 46;
		case KeyEvent.KEYCODE_SLASH:
			return 47;
		case KeyEvent.KEYCODE_D:
			return sc_D;
		case KeyEvent.KEYCODE_E:
			// While Alt is held, the top letter row becomes digits, with Q through P giving 1
			// through 9 and then 0. So Alt+E returns sc_3 (51) and Alt+P returns sc_0 (48).
			return mAltKeyPressed ? sc_3 : sc_E;
		case KeyEvent.KEYCODE_ENTER:
			return K_ENTER;
		// Modifier keys still return their own codes after keyCodeToASCII has updated their flag.
		case KeyEvent.KEYCODE_ALT_LEFT:
		case KeyEvent.KEYCODE_ALT_RIGHT:
			return K_ALT;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			 return K_SHIFT;
		case KeyEvent.KEYCODE_F:
			return sc_F;
		case KeyEvent.KEYCODE_G:
			return sc_G;
		case KeyEvent.KEYCODE_H:
			return sc_H;
		case KeyEvent.KEYCODE_I:
			return mAltKeyPressed ? sc_8 : sc_I;
		case KeyEvent.KEYCODE_J:
			return sc_J;
		case KeyEvent.KEYCODE_K:
			return sc_K;
		case KeyEvent.KEYCODE_L:
			return sc_L;
 		case KeyEvent.KEYCODE_M:
			return sc_M;
		case KeyEvent.KEYCODE_N:
			return sc_N;
		case KeyEvent.KEYCODE_O:
			return mAltKeyPressed ? sc_9 : sc_O;
		case KeyEvent.KEYCODE_P:
			return mAltKeyPressed ? sc_0 : sc_P;
		case KeyEvent.KEYCODE_Q:
			return mAltKeyPressed ? sc_1 : sc_Q;
		case KeyEvent.KEYCODE_R:
			return mAltKeyPressed ? sc_4 : sc_R;
		case KeyEvent.KEYCODE_S:
			return sc_S;
		case KeyEvent.KEYCODE_T:
			return mAltKeyPressed ? sc_5 : sc_T;
		case KeyEvent.KEYCODE_U:
			return mAltKeyPressed ? sc_7 : sc_U;
		case KeyEvent.KEYCODE_V:
			return sc_V;
		case KeyEvent.KEYCODE_W:
			return mAltKeyPressed ? sc_2 : sc_W;
		case KeyEvent.KEYCODE_X:
			return sc_X;
		case KeyEvent.KEYCODE_Y:
			return mAltKeyPressed ? sc_6 : sc_Y;
		case KeyEvent.KEYCODE_Z:
		    return sc_Z;
		case KeyEvent.KEYCODE_TAB:
			return K_TAB;
		case KeyEvent.KEYCODE_DEL:
			return K_BACKSPACE;
		// The D-pad centre acts as enter, and the four directions map to the arrow constants.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return K_ENTER;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return K_LEFTARROW;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return K_RIGHTARROW;
		case KeyEvent.KEYCODE_DPAD_UP:
			return K_UPARROW;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return K_DOWNARROW;
		case KeyEvent.KEYCODE_SPACE:
			return K_SPACE;
				
		// Every unlisted Android code, such as the F1 key, is reported as K_CTRL (306).
		default:
			ret = K_CTRL;
			break;
		}
		return ret;
	}
}
