package com.android.vending.licensing;

public final class R {
	public final static class string{
		public final static int lic1 = 0x7f04000e;
		public final static int lic2 = 0x7f04000f;
	}
}
