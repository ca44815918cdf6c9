package game.engine.controls;

public final class R {

	public static final class drawable {
		public static final int input_keyboard=0x7f020016;
		public static final int input_wiimote=0x7f020017;
		public static final int input_wiimote_nunchuk=0x7f020018;
		public static final int input_wiimote_old=0x7f020019;
		public static final int input_zeemote=0x7f02001a;
		public static final int input_zeemote_old=0x7f02001b;
		public static final int wiimote_bg=0x7f02003d;
		public static final int wiimote_bg_old=0x7f02003e;
		public static final int wiz_logo=0x7f02003f;
		public static final int zeemote=0x7f020040;
	}

	public static final class color {

		public static final int wiz_bg_color=0x7f060000;
		public static final int wiz_text_black=0x7f060002;
		public static final int wiz_text_color=0x7f060001;
		public static final int wiz_text_green=0x7f060003;
	}

	public static final class string {

		public static final int app_name = 0x7f040010;
	}

	public static final class id {

		public static final int b_cancel     = 0x7f080062;
		public static final int b_cancel_br  = 0x7f080065;
		public static final int b_finish     = 0x7f08006b;
		public static final int b_next       = 0x7f080061;
		public static final int b_next_br    = 0x7f080064;
		public static final int b_wiiconnect = 0x7f080072;
		public static final int b_zeeconnect = 0x7f080074;
		public static final int iv_wiz_p1_logo=0x7f080067;

		public static final int iv_wiz_wiibg=0x7f08006f;
		public static final int iv_wiz_zee_km_logo=0x7f080076;
		public static final int layout_wiz_buttons=0x7f080060;
		public static final int layout_wiz_buttons_botright=0x7f080063;
		public static final int layout_wiz_ctls=0x7f080066;
		public static final int layout_wiz_ctls_kbd_km=0x7f08005b;
		public static final int layout_wiz_ctls_wii1=0x7f08006e;
		public static final int layout_wiz_ctls_zee1=0x7f080073;
		public static final int layout_wiz_hdr=0x7f08005c;
		public static final int layout_wiz_kbd_km=0x7f08005f;
		public static final int layout_wiz_p1=0x7f080068;
		public static final int layout_wiz_p2=0x7f080070;
		public static final int layout_wiz_zee_km=0x7f080077;
		public static final int layout_wiz_zeep2=0x7f080075;
		public static final int ll_wiimote=0x7f080069;
		public static final int ll_zeemote=0x7f08006a;
		public static final int rb_kbd=0x7f08006c;
		public static final int rb_zeemote=0x7f08006d;
		public static final int sp_zee_a=0x7f08007e;
		public static final int sp_zee_b=0x7f08007f;
		public static final int sp_zee_c=0x7f080080;
		public static final int sp_zee_d=0x7f080081;
		public static final int sp_zee_down=0x7f08007a;
		public static final int sp_zee_left=0x7f08007c;
		public static final int sp_zee_right=0x7f08007d;
		public static final int sp_zee_up=0x7f080079;
		public static final int tblrow_wiz_zee_km_arrow_lr=0x7f08007b;
		public static final int tblrow_wiz_zee_km_arrow_ud=0x7f080078;
		public static final int tv_wiz_hdr=0x7f08005d;
		public static final int tv_wiz_hdr1=0x7f08005e;
		public static final int tv_wiz_wii_p2_hdr2=0x7f080071;
	}

	public static final class layout {
		public static final int wiz_ctls_kbd_km=0x7f030011;
		public static final int wiz_ctls_p1=0x7f030012;
		public static final int wiz_ctls_p1_old=0x7f030013;
		public static final int wiz_ctls_wii_cn=0x7f030014;
		public static final int wiz_ctls_zee_cn=0x7f030015;
		public static final int wiz_ctls_zee_km=0x7f030016;
	}
	
	public static final class array {
		public static final int Controllers   =0x7f050004;
		public static final int ARCADEKey     =0x7f050002;
		public static final int D2XKey        =0x7f050003;
		public static final int GENESISKey    =0x7f050001;
		public static final int SNESKey       =0x7f050000;
	}
}
