package com.taldetro.vending.ouya;

/**
 * The R class (short for "resources") allows you to access resources in your project's "res/" directory. 
 * Resources are defined in XML files located in the "res/values/" directory. For each resource ID you define in 
 * an XML file, this R class generates a corresponding static integer. This allows you to reference any resource 
 * in source code in a type-safe manner and it makes access to resource IDs simple and efficient.
 */
public final class R {
	public final static class string{
		public final static int classarm_license_check = 0x7f040000;
		public final static int err_01 = 0x7f040001;
		public final static int err_04 = 0x7f040002;
		public final static int err_08 = 0x7f040003;
		public final static int err_09 = 0x7f040005;
		public final static int err_0a = 0x7f040006;
		public final static int err_0c = 0x7f040007;
		public final static int err_0d = 0x7f040008;
		public final static int err_0e = 0x7f040004;
		public final static int err_11 = 0x7f040009;
		public final static int err_12 = 0x7f04000a;
		public final static int err_13 = 0x7f04000b;
		public final static int err_14 = 0x7f04000c;
		public final static int err_arm = 0x7f04000d;
		public final static int lic1 = 0x7f04000e;
		public final static int lic2 = 0x7f04000f;
	}
}
