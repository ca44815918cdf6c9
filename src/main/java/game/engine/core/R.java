package game.engine.core;

public final class R {

	public static final class drawable {
		public static final int ilogo=0x7f020015;
	}
	
	public static final class layout {
		public static final int install=0x7f03000a;
	}
	
	public static final class string {
		public static final int cancel=0x7f04004d;
		public static final int inst3=0x7f040066;
		public static final int inst_msg_custom=0x7f040065;
		public static final int inst_msg_main=0x7f040064;
		public static final int install=0x7f040063;
		public static final int ok=0x7f04004c;
	}
	
	public static final class id {
		public static final int ib_cancel=0x7f080034;
		public static final int ib_install=0x7f080033;
		public static final int iv_ilogo=0x7f08002e;
		public static final int pb_install=0x7f080031;
		public static final int tv_install=0x7f08002f;
		public static final int tv_install1=0x7f080030;
		public static final int layout_install=0x7f08002d;
		public static final int layout_install_buttons=0x7f080032;
	}
}
