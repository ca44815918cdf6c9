package game.engine.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;

import core.util.GameTools;

import game.engine.controls.R;
import game.engine.wiz.IWiz;

public class Bindings {

    private final static String TAG = "Bindings";

    private static String[][] HM_KBD_MAPS = null;

    private static String[][] HM_ZEE_MAPS = null;

    static String[][] HM_WII_MAPS = null;

    public static String[][] HM_DEVICE_MAPS = null;
    static String[][] HM_XPAD_MAPS = null;

    public static void initSNES(){
        HM_KBD_MAPS = new String[][] {
                //Label, Droid keycode NAme, SCAN code
                {"UP", "UPARROW", "103"}, {"DOWN", "DOWNARROW", "108"}, {"LEFT", "LEFTARROW", "105"}, {"RIGHT", "RIGHTARROW", "106"},
                //gamepad buttons
                {"X", "W", "17"}, {"Y", "S", "31"}, {"A", "A", "30"}, {"B", "D", "32"},
                {"L", "N", "49"}, {"R", "M", "50"},
                {"START", "ENTER", "28"}, {"SELECT", "SPACE", "57"}
        };

        //init our ZEE mapping. By default, ZEE will do ONLY SNES!
        HM_ZEE_MAPS = new String[][] {
                {"UP", "UP"}, {"DOWN", "DOWN"}, {"LEFT", "LEFT"}, {"RIGHT", "RIGHT"},
                {"A", "A"}, {"B", "B"}, {"C", "X"}, {"D", "Y"}
        };

        //device buttons
        HM_DEVICE_MAPS  = new String[][] {
                {"SEARCH", "START"}, {"CALL", "SELECT"}
        };
    }

    public static void initSegaGenesis(){
        HM_KBD_MAPS = new String[][] {
                //Label, Droid keycode NAme, SCAN code
                {"P1 UP", "UPARROW", "103"}, {"P1 DOWN", "DOWNARROW", "108"}, {"P1 LEFT", "LEFTARROW", "105"}, {"P1 RIGHT", "RIGHTARROW", "106"},
                //p1 buttons
                {"P1 A", "I", "23"}, {"P1 B", "O", "24"}, {"P1 C", "P", "25"}, {"P1 X", "J", "36"}, {"P1 Y", "K", "37"}, {"P1 Z", "L", "38"},
                {"P1 START", "ENTER", "28"}, {"P1 MODE", "SPACE", "57"},
                //p2 arrows/button
                {"P2 UP", "T", "20"}, {"P2 DOWN", "G", "34"}, {"P2 LEFT", "F", "33"}, {"P2 RIGHT", "H", "35"},
                {"P2 A", "Z", "44"}, {"P2 B", "X", "45"}, {"P2 C", "C", "46"}, {"P2 X", "B", "48"}, {"P2 Y", "N", "49"}, {"P2 Z", "M", "50"},
                {"P2 START", "Y", "21"}, {"P2 MODE", "U", "22"}
        };

        //init our ZEE mapping
        HM_ZEE_MAPS = new String[][] {
                {"UP", "P1 UP"}, {"DOWN", "P1 DOWN"}, {"LEFT", "P1 LEFT"}, {"RIGHT", "P1 RIGHT"},
                {"A", "P1 B"}, {"B", "P1 C"}, {"C", "P1 A"}, {"D", "P1 START"}
        };

        //device buttons
        HM_DEVICE_MAPS  = new String[][] {
                {"SEARCH", "P1 START"}, {"CALL", "P1 MODE"}
        };
    }

    public static void updateWiiMap(int row, int col, String val){
        HM_WII_MAPS[row][col] = val;
    }

    public static void initialize(String[][] kbd, String[][] zee, String[][] wii){
        HM_KBD_MAPS = kbd;
        HM_ZEE_MAPS = zee;
        HM_WII_MAPS = wii;
    }

    //TODO: Not yet ported, we'll need some way to output MAP files
    public static void initArcade(){
        HM_KBD_MAPS = new String[][] {
                //Label, Droid keycode NAme, SCAN code
                {"UP", "UPARROW", "103"}, {"DOWN", "DOWNARROW", "108"}, {"LEFT", "LEFTARROW", "105"}, {"RIGHT", "RIGHTARROW", "106"},
                //player 1 buttons
                {"A", "SPACE", "29"}, {"B", "N", "56"},
                //controller mappings for arrows
                {"LEFT/UP", "E", "18"},  {"LEFT/DOWN", "D", "32"}, {"LEFT/LEFT", "S", "31"}, {"LEFT/RIGHT", "F", "33"},
                {"RIGHT/UP", "I", "23"},  {"RIGHT/DOWN", "K", "37"}, {"RIGHT/LEFT", "J", "36"}, {"RIGHT/RIGHT", "L", "38"},
                //other players
                {"P2UP", "R", "19"},  {"P2DOWN", "F", "33"}, {"P2LEFT", "D", "32"}, {"P2RIGHT", "G", "34"},
                {"P2A", "A", "30"}, {"P2B", "S", "31"},
                {"PAUSE", "P", "25"}
        };

        //TODO: zeemap for arcade
        //init our ZEE mapping
        HM_ZEE_MAPS = new String[][] {
                {"UP", "UP"}, {"DOWN", "DOWN"}, {"LEFT", "LEFT"}, {"RIGHT", "RIGHT"},
                {"A", "A"}, {"B", "B"}, {"C", "A"}, {"D", "B"}
        };

        //TODO: wii map for arcade

        HM_WII_MAPS = new String[][] {
                //WIIMOTE DPAD
                {"UP", "LEFT"}, {"DOWN", "RIGHT"}, {"LEFT", "DOWN"}, {"RIGHT", "UP"},
                //WIIMOTE BUTTONS
                {"ONE", "A"}, {"TWO", "B"},
                {"PLUS", "RIGHT/UP"},  {"MINUS", "RIGHT/DOWN"},
                {"A", "RIGHT/RIGHT"}, {"B", "RIGHT/LEFT"},
                //PAUSE
                {"HOME", "PAUSE"}
        };
    }

    public static void initDoomFPS() {
        HM_KBD_MAPS = new String[][] {
                //Label, Droid keycode name, SCAN code
                //Arrows
                {"UP", "UPARROW", "173"}, {"DOWN", "DOWNARROW", "175"},
                {"LEFT", "LEFTARROW", "172"}, {"RIGHT", "RIGHTARROW", "174"},
                {"FIRE", "CTRL", "157"},   {"OPEN", "SPACE", "32"},
                {"MENU", "MENU", "27"}, {"SELECT", "ENTER", "13"},
                {"WEAPON", "P", "112"}
        };

        HM_ZEE_MAPS = new String[][] {
                //NS
                {"UP", "UP"}, {"DOWN", "DOWN"}, {"LEFT", "LEFT"}, {"RIGHT", "RIGHT"},
                //ACTIONS
                {"A", "FIRE"}, {"B", "OPEN"}, {"C", "WEAPON"}, {"D", "SELECT"}
        };
    }

    public static void initHexen() {
        HM_KBD_MAPS = new String[][] {
                //Label, Droid keycode name, SCAN code
                //Arrows
                {"UP", "UPARROW", "128"}, {"DOWN", "DOWNARROW", "129"},
                {"LEFT", "LEFTARROW", "130"}, {"RIGHT", "RIGHTARROW", "131"},
                {"FIRE", "CTRL", "133"},   {"OPEN", "SPACE", "32"},
                {"MENU", "MENU", "27"}, {"SELECT", "ENTER", "13"},
                {"JUMP", "/", "47"}
        };

        HM_ZEE_MAPS = new String[][] {
                //NS
                {"UP", "UP"}, {"DOWN", "DOWN"}, {"LEFT", "LEFT"}, {"RIGHT", "RIGHT"},
                //ACTIONS
                {"A", "FIRE"}, {"B", "OPEN"}, {"C", "JUMP"}, {"D", "SELECT"}
        };
    }

    public static void initDuke3D() {
        HM_KBD_MAPS = new String[][] {
                //Label, Droid keycode name, SCAN code
                //Arrows
                {"UP", "UPARROW", "273"}, {"DOWN", "DOWNARROW", "274"},
                {"LEFT", "LEFTARROW", "276"}, {"RIGHT", "RIGHTARROW", "275"},
                {"FIRE", "CTRL", "306"},   {"OPEN", "SPACE", "32"},
                {"MENU", "MENU", "27"}, {"SELECT", "ENTER", "13"},
                {"WEAPON", "/", "47"},
                {"JUMP", "X", "120"}
        };

        HM_ZEE_MAPS = new String[][] {
                //NS
                {"UP", "UP"}, {"DOWN", "DOWN"}, {"LEFT", "LEFT"}, {"RIGHT", "RIGHT"},
                //ACTIONS
                {"A", "FIRE"}, {"B", "JUMP"}, {"C", "OPEN"}, {"D", "SELECT"}
        };
    }


    public static void wiiArrowsVertical(){
        HM_WII_MAPS[0][1] = "UP";
        HM_WII_MAPS[1][1] = "DOWN";
        HM_WII_MAPS[2][1] = "LEFT";
        HM_WII_MAPS[3][1] = "RIGHT";
    }


    public static void wiiArrowsHorizontal(){
        HM_WII_MAPS[0][1] = "LEFT";
        HM_WII_MAPS[1][1] = "RIGHT";
        HM_WII_MAPS[2][1] = "DOWN";
        HM_WII_MAPS[3][1] = "UP";
    }

    /**
     * wiiSetTwoStickBindings
     *
     * If a wiimote is paired with a nunchuck, then we redirect the mappings
     * to use both sticks both for move and look where appropriate.
     * You should probably run this AFTER you ran your other game specific method
     * And then you will override as necessary.
     * TODO: If another nunchuk pairs, first must be unmapped.
     */
    public static void wiiSetTwoStickBindings()
    {
        updateWiiMap(0, 1, "LEFT/LEFT");
        updateWiiMap(1, 1, "LEFT/RIGHT");
        updateWiiMap(2, 1, "LEFT/DOWN");
        updateWiiMap(3, 1, "LEFT/UP");
        updateWiiMap(4, 1, "RIGHT/LEFT");
        updateWiiMap(5, 1, "RIGHT/RIGHT");
    }

    /**
     * wiiResetTwoStickBindings
     *
     * With 2-stick control, we overrode WIMOTE mappings to do Moves/Looking on
     * nchuck, and side to side strafing and such on wiimote dpad.
     * When we unplug the 2nd joystick, we revert this.
     */
    public static void wiiResetTwoStickBindings()
    {
        updateWiiMap(0, 1, "LEFT");
        updateWiiMap(1, 1, "RIGHT");
        updateWiiMap(2, 1, "DOWN");
        updateWiiMap(3, 1, "UP");
        updateWiiMap(4, 1, "A");
        updateWiiMap(5, 1, "B");
    }


    //TODO: i don't get why quake/Q3 maps are so different. don't know which one is wrong...
    //FIXME: Add look left/right to buttons ?
    public static void initQuake() {
        HM_KBD_MAPS = new String[][] {
                //Label, Droid keycode NAme, SCAN code
                {"UP", "UPARROW", "128"}, {"DOWN", "DOWNARROW", "129"},
                {"LEFT", "LEFTARROW", "130"}, {"RIGHT", "RIGHTARROW", "131"},
                {"FIRE", "CTRL", "133"},  {"WEAPON", "/", "47"},
                {"JUMP", "SPACE", "32"},
                {"STRAFE_LEFT", ",", "44"},  {"STRAFE_RIGHT", ".", "46"},

                {"LOOK_UP", "A", "97"},  {"LOOK_DOWN", "Z", "122"},
                {"SELECT", "ENTER", "13"},
        };

        HM_ZEE_MAPS = new String[][] {
                //NS / LEFT/RIGHT = Looks L/R
                {"UP", "UP"}, {"DOWN", "DOWN"}, {"LEFT", "LEFT"}, {"RIGHT", "RIGHT"},
                //ACTIONS
                {"A", "FIRE"}, {"B", "JUMP"}, {"C", "WEAPON"}, {"D", "SELECT"}
        };

        HM_WII_MAPS = new String[][] {
                //WIIMOTE DPAD / LEFT / RIGHT = Looks L/R
                {"UP", "LEFT"}, {"DOWN", "RIGHT"}, {"LEFT", "DOWN"}, {"RIGHT", "UP"},
                //Buttons
                {"ONE", "FIRE"},  {"TWO", "JUMP"},
                {"PLUS", "LOOK_UP"}, {"MINUS", "LOOK_DOWN"}, {"A", "STRAFE_RIGHT"}, {"B", "STRAFE_LEFT"},
                {"HOME", "WEAPON"},

                //NUNCHUK BUTTONS
                {"Z", "FIRE"},  {"C", "JUMP"},
        };

        HM_XPAD_MAPS = new String[][] {
                //DPAD and RIGHT/LEFT = Looks L/R
                {"DPAD_UP", "UP"}, {"DPAD_DOWN", "DOWN"}, {"DPAD_LEFT", "STRAFE_LEFT"}, {"DPAD_RIGHT", "STRAFE_RIGHT"},
                //Buttons
                {"X", "LEFT"},  {"Y", "LOOK_UP"}, {"A", "LOOK_DOWN"}, {"B", "RIGHT"},
                {"START", "WEAPON"}, {"BACK", "WEAPON"},

                //SHOULDERS, TRIGGERS NUNCHUK BUTTONS
                {"LEFT_SHOULDER", "JUMP"},  {"RIGHT_SHOULDER", "FIRE"},
        };
    }

    public static void initQuake3SG() {
        HM_KBD_MAPS = new String[][] {
                //Label, Droid keycode NAme, SCAN code
                {"UP", "UPARROW", "132"}, {"DOWN", "DOWNARROW", "133"},
                {"LEFT", "LEFTARROW", "134"}, {"RIGHT", "RIGHTARROW", "135"},
                {"FIRE", "V", "118"},  {"FIRE2", "N", "110"}, {"WEAPON", "M", "109"},
                {"JUMP", "SPACE", "32"},
                {"STRAFE_LEFT", ",", "44"},  {"STRAFE_RIGHT", ".", "46"},

                {"LOOK_UP", "A", "97"},  {"LOOK_DOWN", "Z", "122"},
        };

        HM_ZEE_MAPS = new String[][] {
                //NS / LEFT/RIGHT = Looks L/R
                {"UP", "UP"}, {"DOWN", "DOWN"}, {"LEFT", "LEFT"}, {"RIGHT", "RIGHT"},
                //ACTIONS
                {"A", "FIRE"}, {"B", "JUMP"}, {"C", "WEAPON"}, {"D", "SELECT"}
        };

        HM_XPAD_MAPS = new String[][] {
                //DPAD and RIGHT/LEFT = Looks L/R
                {"DPAD_UP", "UP"}, {"DPAD_DOWN", "DOWN"}, {"DPAD_LEFT", "STRAFE_LEFT"}, {"DPAD_RIGHT", "STRAFE_RIGHT"},
                //Buttons
                {"X", "LEFT"},  {"Y", "LOOK_UP"}, {"A", "LOOK_DOWN"}, {"B", "RIGHT"},
                {"START", "JUMP"}, {"BACK", "WEAPON"},

                //SHOULDERS, TRIGGERS NUNCHUK BUTTONS
                {"LEFT_SHOULDER", "FIRE"},  {"RIGHT_SHOULDER", "FIRE2"},
        };
    }

    public static void initQuake3() {
        HM_KBD_MAPS = new String[][] {
                //Label, Droid keycode NAme, SCAN code
                {"UP", "UPARROW", "132"}, {"DOWN", "DOWNARROW", "133"},
                {"LEFT", "LEFTARROW", "134"}, {"RIGHT", "RIGHTARROW", "135"},
                {"FIRE", "CTRL", "137"},  {"WEAPON", "/", "47"},
                {"JUMP", "SPACE", "32"},
                {"STRAFE_LEFT", "A", "97"},  {"STRAFE_RIGHT", "D", "100"},

                {"LOOK_UP", "X", "120"},  {"LOOK_DOWN", "Z", "122"},
        };

        //TODO: TWEEK FOR BEST 2 directional gamplay?
        HM_ZEE_MAPS = new String[][] {
                //NS / LEFT/RIGHT = Turn L/R
                {"UP", "UP"}, {"DOWN", "DOWN"}, {"LEFT", "LEFT"}, {"RIGHT", "RIGHT"},
                //ACTIONS
                {"A", "FIRE"}, {"B", "JUMP"}, {"C", "WEAPON"}, {"D", "SELECT"}
        };

        //TODO: redo mapping for this.
        HM_WII_MAPS = new String[][] {
                //WIIMOTE DPAD / LEFT / RIGHT = Looks L/R
                {"UP", "LEFT"}, {"DOWN", "RIGHT"}, {"LEFT", "DOWN"}, {"RIGHT", "UP"},
                //Buttons
                {"ONE", "FIRE"},  {"TWO", "JUMP"},
                {"PLUS", "LOOK_UP"}, {"MINUS", "LOOK_DOWN"}, {"A", "STRAFE_RIGHT"}, {"B", "STRAFE_LEFT"},
                {"HOME", "WEAPON"},

                //NUNCHUK BUTTONS
                {"Z", "FIRE"},  {"C", "JUMP"},
        };
    }

    public static void initFlashback(){
        HM_KBD_MAPS = new String[][] {
                //add our arrow keys
                ////Label, Droid keycode NAme, SCAN code
                {"UP", "UPARROW", "103"}, {"DOWN", "DOWNARROW", "108"},
                {"LEFT", "LEFTARROW", "105"}, {"RIGHT", "RIGHTARROW", "106"},
                //define our actions. These are FBs defaults
                {"USE", "ENTER", "28"},
                {"OPERATE/RUN/TAKE", "SHIFT", "42"},
                {"TAKE OUT/PUT BACK GUN", "SPACE", "57"},
                {"INVENTORY/EXIT", "SEARCH", "15"}
        };

        //ZEE defaults, redirected to our ACTIONS
        HM_ZEE_MAPS = new String[][] {
                {"UP", "UP"}, {"DOWN", "DOWN"}, {"LEFT", "LEFT"}, {"RIGHT", "RIGHT"},
                {"A", "USE"}, {"B", "OPERATE/RUN/TAKE"}, {"C", "TAKE OUT/PUT BACK GUN"}, {"D", "INVENTORY/EXIT"}
        };
    }

    public static String[] getKbdKeys(){
        String[] ret = new String[HM_KBD_MAPS.length];
        for (int i=0; i<HM_KBD_MAPS.length; i++)
            ret[i] = HM_KBD_MAPS[i][0];
        return ret;
    }

    public static boolean isValidKbdkey(String key){
        boolean ret = false;
        for (int i=0; i<HM_KBD_MAPS.length; i++){
            if (key.equalsIgnoreCase(HM_KBD_MAPS[i][0])){
                ret = true;
                break;
            }
        }
        return ret;
    }

    public static int translateAndroidEvent(KeyEvent e){
        String droidLbl = GameTools.keyEventToString(e);
        int sc = 0; //defaults
        for (int j = 0; j < HM_KBD_MAPS.length; j++){
            if (HM_KBD_MAPS[j][1].equalsIgnoreCase(droidLbl)){
                sc = Integer.parseInt(HM_KBD_MAPS[j][2]);
                break;
            }
        }
        return sc;
    }

    //get scancode based on our symbol name
    public static int getKbdMapping(String keyName){
        int sc = 0; //defaults
        for (int j = 0; j < HM_KBD_MAPS.length; j++){
            if (HM_KBD_MAPS[j][0].equalsIgnoreCase(keyName)){
                sc = Integer.parseInt(HM_KBD_MAPS[j][2]);
                break;
            }
        }
        return sc;
    }

    //Set keyboard mapping
    public static void setKbdMapping(int row, String key){
        HM_KBD_MAPS[row][1] = key;
    }

    public static String getKbdLabel(int row){
        if (row >= HM_KBD_MAPS.length)
            return null;
        return HM_KBD_MAPS[row][0];
    }

    public static String getKbdMapping(int row){
        return HM_KBD_MAPS[row][1];
    }

    public static int getKbdMapsLen(){
        return (HM_KBD_MAPS == null)? 0 : HM_KBD_MAPS.length;
    }

    public static int getZeeMapping(String zeeBtn){
        String kbdKey = null;
        int sc = 0; //defaults
        for (int i = 0; i < HM_ZEE_MAPS.length; i++){
            if (HM_ZEE_MAPS[i][0].equalsIgnoreCase(zeeBtn)){
                kbdKey  = HM_ZEE_MAPS[i][1]; //DO NOT return, need to add error checking
                break;
            }
        }
        //Get the scanode for this -- its ugly to use loops, but wtf
        for (int j = 0; j < HM_KBD_MAPS.length; j++){
            if (HM_KBD_MAPS[j][0].equalsIgnoreCase(kbdKey)){
                sc = Integer.parseInt(HM_KBD_MAPS[j][2]);
                break;
            }
        }
        return sc;
    }

    public static int getWiiMapping(String wiiBtn) {
        return get2DArrayMapping(wiiBtn, HM_WII_MAPS);
    }

    public static int getXPadMapping(String xpadBtn) {
        return get2DArrayMapping(xpadBtn, HM_XPAD_MAPS);
    }


    private static int get2DArrayMapping(String button, String[][] table) {
        String kbdKey = null;
        int sc = 0; //defaults
        if (table != null) {

            for (int i = 0; i < table.length; i++){
                if (table[i][0].equalsIgnoreCase(button)){
                    kbdKey  = table[i][1]; //DO NOT return, need to add error checking
                    break;
                }
            }
            //Get the scanode for this -- its ugly to use loops, but wtf
            for (int j = 0; j < HM_KBD_MAPS.length; j++){
                if (HM_KBD_MAPS[j][0].equalsIgnoreCase(kbdKey)){
                    sc = Integer.parseInt(HM_KBD_MAPS[j][2]);
                    break;
                }
            }
        }
        else {
            Log.e(TAG, "No Array mappings table. Abort!");
            return -1;
        }
        return sc;
    }

    public static int getZeeLength(){
        return (HM_ZEE_MAPS == null)? 0 : HM_ZEE_MAPS.length;
    }

    public static String getZeeKey(int row){
        if (HM_ZEE_MAPS == null)
            return null;

        if (row >= HM_ZEE_MAPS.length){
            Log.e(TAG, "Invalid Zee key idx=" + row + " for len=" + HM_ZEE_MAPS.length);
            return null;
        }
        return HM_ZEE_MAPS[row][0];
    }

    public static String getZeeBinding(int row){
        if (HM_ZEE_MAPS == null)
            return null;

        if (row >= HM_ZEE_MAPS.length){
            Log.e(TAG, "Invalid Zee binding idx=" + row + " for len=" + HM_ZEE_MAPS.length);
            return null;
        }
        return HM_ZEE_MAPS[row][1];
    }

    public static void setZeeBinding(int row, String val){
        if (HM_ZEE_MAPS == null){
            Log.w(TAG, "Zee bindings table not initialized!");
            return;
        }
        if (row >= HM_ZEE_MAPS.length){
            Log.e(TAG, "Invalid Zee binding idx=" + row + " for len=" + HM_ZEE_MAPS.length + " val=" + val);
            return;
        }
        HM_ZEE_MAPS[row][1] = val;
    }

    public static void dumpMappings(){
    }

    /***************************************************************
     * Class METHODS        Class METHODS               Class METHODS
     ***************************************************************/

    public static int getArrayStyle(IWiz.eTargetApp target){
        int style = R.array.SNESKey; //defaults
        switch (target){
            case SNES:
                style = R.array.SNESKey;
                break;
            case ARCADE:
                style = R.array.ARCADEKey;
                break;
            case GENESIS:
                style = R.array.GENESISKey;
                break;
            case D2X:
                style = R.array.D2XKey;
                break;
            default:
                Log.e("Mappings", "Invalid game target:" + target + " Using default:" + style);
                break;
        }
        return style;
    }

    //Given a controller symbol (A, B, C etc), return the GUI index
    public static int getButtonIndex(IWiz.eTargetApp target, String button){
        String[] buttons = getKbdKeys();

        int idx = -1;
        if (buttons != null){
            for (int i=0; i<buttons.length; i++){
                if (button.equalsIgnoreCase(buttons[i])){
                    idx = i;
                    break;
                }
            }
        }
        //couldn't find it. Use first one
        if (idx < 0){
            Log.e(TAG, "Unable to find ZEE button " + button + " in KDB table. Using 0");
            idx = 0;
        }
        return idx;
    }


    public static void loadKbdBindings(Activity ctx){
        Log.d(TAG, "Loading keyboard bindings from disk.");
        SharedPreferences sp = ctx.getPreferences(Context.MODE_PRIVATE);

        for (int i=0; i<getKbdMapsLen(); i++){
            String key = "KBD_" + getKbdLabel(i); //important to append KBD_ for reload
            String val = sp.getString(key, "UNDEFINED");

            //FIXME: this doesn't ensure a valid KEY, but we can add	slower boolean check
            if (!val.equalsIgnoreCase("UNDEFINED")){
                Bindings.setKbdMapping(i, val);
            }
        }
    }
}
