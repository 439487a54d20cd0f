/*
 * Static helpers for cores: small mutable holders for scalar, complex and three-component values
 * in short, float and double, each with a static stk() and a matching instance X_stk() that both
 * allocate a new zeroed object. It also has bit-field extraction and deposit, conversions between
 * floating point and several fixed-point layouts, C-style math wrappers, clipping, byte swaps,
 * complex arithmetic on CxFloat, dot products and lookup in comma-separated option lists. Most
 * helpers are pure and write results only into caller-supplied holders. The exception is the
 * static cvbb buffer, which s2bb, i2bb, f2bb and CF2bb all fill and return.
 */
package nxm.ice.lib;

import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.lib.Convert;

// common definitions for ICE cores
public class CoreCommon implements Constants, DataTypes {

public static class TypeDef {};

// scalar, complex and vector holder types
public static class SxShort { public short x;
	/**
	 * Every stk() call returns a fresh instance, so callers own what they get and nothing is
	 * pooled.
	 */
	public static SxShort stk() {return new SxShort();}}
public SxShort SxShort_stk() {return new SxShort();}

public static class SxFloat { public float x;
	public static SxFloat stk() {return new SxFloat();}}
public SxFloat SxFloat_stk() {return new SxFloat();}

public static class SxDouble { public double x;
	public static SxDouble stk() {return new SxDouble();}}
public SxDouble SxDouble_stk() {return new SxDouble();}

public static class CxShort { public short x; public short y;
	public static CxShort stk() {return new CxShort();}}
public CxShort CxShort_stk() {return new CxShort();}

public static class CxFloat { public float x; public float y;
	public static CxFloat stk() {return new CxFloat();}
	public void set        (CxFloat to) {x  = to.x;  y  = to.y;}
	public void setxy(float _x, float _y) {x = _x;   y = _y;}
	/**
	 * Each slot gets its own instance, so elements can be written at once without null checks; n
	 * of zero gives an empty array.
	 */
	public static CxFloat[] newArray (int n) {
		CxFloat[] cfa = new CxFloat[n]; for (int i = 0; i < n; i++) {
			cfa[i] = new CxFloat(); } return cfa;}}
public CxFloat CxFloat_stk() {return new CxFloat();}

public static class CxDouble { public double x; public double y;
	public static CxDouble stk() {return new CxDouble();}}
public CxDouble CxDouble_stk() {return new CxDouble();}

public static class VxShort { public short x; public short y; public short z;
	public static VxShort stk() {return new VxShort();}}
public VxShort VxShort_stk() {return new VxShort();}

public static class VxFloat { public float x; public float y; public float z;
	public static VxFloat stk() {return new VxFloat();}}
public VxFloat VxFloat_stk() {return new VxFloat();}

public static class VxDouble { public double x; public double y; public double z;
	public static VxDouble stk() {return new VxDouble();}}
public VxDouble VxDouble_stk() {return new VxDouble();}

// common constants
public static final int FUNC = 0;
public static final int FORM = 1;
public static final int FLOW = 2;
public static final int IMPL = 3;
public static final int FLGS = 4;
public static final int SCID = 5;
public static final int MCID = 6;

/**
 * Same values as the ARRAY..PACKET constants in CoreFactory.
 */
public static final int ARRAY  = 0;
public static final int STREAM = 1;
public static final int BUFFER = 2;
public static final int PACKET = 3;

// bit and field extraction
public static boolean getBit (int value, int bit) {
	// Java masks the shift count to five bits, so bit 32 tests bit 0.
	int mask = (1 << bit); return (value & mask) != 0;
};
public static boolean getBit (long value, int bit) {
	long mask = (1L << bit); return (value & mask) != 0;
};
public static int getBits (int value, int high, int low) {
	// The mask has high-low+1 ones: high 7, low 4 gives (2<<3)-1 = 15. Sign bits brought in by >>
	// are cut off by the mask, and a 32-bit field gives 2<<31 = 0, so the mask is -1.
	int mask = (2 << (high - low)) - 1;
	return (value >> low) & mask;
};
public static int getBits (long value, int high, int low) {
	// The mask is an int, so at most 32 bits of the long are kept.
	int mask = (2 << (high - low)) - 1;
	return ((int)(value >> low)) & mask;
};
/**
 * Picks n bits spaced step apart from startBit and packs them from bit 0 up: value 0b1010,
 * startBit 1, step 2, n 2 reads bits 1 and 3 and returns 3.
 */
public static int gatherBits (int value, int startBit, int step, int n) {
	int mask = 0;
	for (int i = 0; i < n; i++, startBit += step) {
		mask |= ((value >> startBit) & 1) << i;
	}
	return mask;
};

// bitfield deposition    

public static int setBit (int value, int bit, boolean on) {
	int mask = 1 << bit;
	return on ? value | mask : value & ~mask;
};
public static long setBit (long value, int bit, boolean on) {
	long mask = 1L << bit;
	return on ? value | mask : value & ~mask;
};
public static byte setBits (byte value, int high, int low, int bits) {
	// Clears the field, then ORs in bits masked to the field width so that extra high bits cannot
	// spill: setBits(0xFF, 3, 0, 5) gives 0xF5.
	int mask = (2 << (high - low)) - 1;
	return (byte) (value & ~(mask << low) | ((bits & mask) << low));
};
public static short setBits (short value, int high, int low, int bits) {
	int mask = (2 << (high - low)) - 1;
	return (short) (value & ~(mask << low) | ((bits & mask) << low));
};
public static int setBits (int value, int high, int low, int bits) {
	int mask = (2 << (high - low)) - 1;
	return value & ~(mask << low) | ((bits & mask) << low);
};
public static long setBits (long value, int high, int low, long bits) {
	// The 2L literal lets the field reach 64 bits.
	long mask = (2L << (high - low)) - 1;
	return value & ~(mask << low) | ((bits & mask) << low);
};

// int / float conversion

public static short  i2s (int i)    {return (short)i;}
public static float  i2f (int i)    {return (float)i;}
public static float  d2f (double d) {return (float)d;}
public static int    d2i (double d) {return (int)d;}
public static int    f2i (float f)  {return (int)f;}
public static double f2d (float f)  {return (double)f;}
public static double i2d (int i)    {return (double)i;}
/**
 * f2x is 16.16 fixed point, so 1.5 gives 98304; the cast truncates toward zero. i2fp is its
 * inverse.
 */
public static int    f2x (float f)  {return (int)(f * 65536.0F);}
/**
 * d2x is 32.32 fixed point in a long. d2wi returns the upper 32 bits and d2fi the lower 32: 2.25
 * gives d2wi 2 and d2fi 0x40000000.
 */
public static long   d2x (double f) {return (long)(f * 4294967296.0D);}
public static int    d2fi(double f) {return (int)(d2x(f) & 0xFFFFFFFFL);}
public static int    d2wi(double f) {return (int)(d2x(f) >> 32);}
/**
 * Reads the int as signed, so results lie in [-0.5, 0.5): 0x40000000 gives 0.25.
 */
public static double fi2d(int   f) {return f / 4294967296.0D;}
public static float  i2fp(int i)   {return i / 65536.0F;}
public static int    d2e (double f, int exp) {

	// convert double to an exponent-scaled fixed point value;
	// the scaling mode (0 to 3) is kept in the two lsbs of the result

	double aval = fabs(f); // absolute value for range test
	// An exp from 0 to 3 forces the mode; any other exp picks it from the magnitude, so larger
	// values get a coarser scale.
	int mode = (exp >= 0 && exp <= 3) ? exp :
		 aval  < 1.0      ? 0 :
		 aval  < 256.0    ? 1 :
		 aval  < 65536.0  ? 2 : 3; // scaling mode
	// The scales are 2^31, 2^23, 2^15 and 2^7, so each mode step moves the binary point by eight
	// bits.
	double scl = // corresponding scaling factor for lsb location
		 (mode == 3)  ? 128.0       :
		 (mode == 2)  ? 32768.0     :
		 (mode == 1)  ? 8388608.0   : 2147483648.0;
	// Adding 2 and clearing the two lsbs rounds positive values to the nearest multiple of 4,
	// which frees room for the mode. For example, 3.0 with exp -1 gives mode 1, then 25165824 + 2,
	// cleared to 25165824, then ORed with 1.
	return (((int)(f * scl + 2.0)) & ~3) | mode;
};
public static double e2d (int e) {

	// convert exponent-scaled fixed point value to double

	int mode = e & 3; // define scaling mode
	double scl = // define scaling operator
		 (mode == 3) ? 128.0       :
		 (mode == 2) ? 32768.0     :
		 (mode == 1) ? 8388608.0   : 2147483648.0;
	// Drops the mode bits before scaling, so 25165825 decodes as 25165824 / 8388608 = 3.0.
	int f = e & ~3; // extract mantissa in an int
	return f / scl; // and return floating point value
};

// float to fixed point conversions

public static short F2I (float f) {return (short)(f * 32768.0F);}

/**
 * Q15 scaling: 16384 gives 0.5. L2F is the Q31 equivalent.
 */
public static float I2F (short s) {return s / 32768.0F;};
public static float L2F (int i)   {return i / 2147483648.0F;}

public static int CI2L (short ix, short iy) {	// pack a pair of shorts
	// Masking ix stops its sign extension from overwriting iy: ix -1 and iy 1 give 0x0001FFFF.
	return (iy << 16) | (0xFFFF & ix);			// into one int
};

public static int CF2L (float fx, float fy) {	// convert CF values to shorts
	return CI2L(F2I(fx), F2I(fy));				// and then pack into an int
};

public static void CF2CI (CxFloat cf, CxShort ci) {
	ci.x = (short)(cf.x * 32768.0F);
	ci.y = (short)(cf.y * 32768.0F);
};

public static void CI2CF (CxShort ci, CxFloat cf) {
	cf.x = ci.x / 32768.0F;
	cf.y = ci.y / 32768.0F;
};

// packed pair accessors
public static float L2Fx (int i) {				// extract real portion
	// Shifting the low short into the top half and dividing by 2^31 equals ix/32768: 0x0001FFFF
	// becomes 0xFFFF0000, which is -1/32768.
	i <<= 16; return i / 2147483648.0F;
};
public static float L2Fy (int i) {				// extract imaginary part
	// Clearing the low half leaves iy already aligned at the top, so the same 2^31 divisor
	// applies.
	i &= 0xFFFF0000; return i / 2147483648.0F;	// align & convert short to real.
};

public static int IN2P (int i) {
	// Collects bits 3, 7, 11 and 15 into bits 0 to 3, the same as gatherBits(i, 3, 4, 4). LN2P
	// continues the pattern up to bit 31.
	return ((i >> 3) & 1) | ((i >> 6) & 2) | ((i >> 9) & 4) | ((i >> 12) & 8);
};

public static int LN2P (int i) {
	return ((i >> 3) & 1) | ((i >> 6) & 2) | ((i >> 9) & 4) | ((i >> 12) & 8) |
		  ((i >> 15) & 0x10) | ((i >> 18) & 0x20) | ((i >> 21) & 0x40) | ((i >> 24) & 0x80);
};

/**
 * Collects bits 2, 5, 8, 11 and 14, the same as gatherBits(i, 2, 3, 5). LO2P extends this to ten
 * bits, ending at bit 29.
 */
public static int IO2P (int i) {
	return ((i >> 2) & 1) | ((i >> 4) & 2) | ((i >> 6) & 4) | ((i >> 8) & 8) | ((i >> 10) & 0x10);
};

public static int LO2P (int i) {
	return ((i >> 2) & 1) | ((i >> 4) & 2) | ((i >> 6) & 4) | ((i >> 8) & 8) | ((i >> 10) & 0x10) |
		  ((i >> 12) & 0x20) | ((i >> 14) & 0x40) | ((i >> 16) & 0x80) | ((i >> 18) & 0x100) | ((i >> 20) & 0x200);
};

/**
 * Shared by all the *2bb helpers, which return this same array. Each call overwrites the previous
 * result, and the shorter packs leave earlier trailing bytes in place.
 */
public static byte[] cvbb = new byte[8];

public static byte[] s2bb (short v) {
	Convert.packI(cvbb, 0, v);
	return cvbb;
};

public static byte[] i2bb (int v) {
	Convert.packL(cvbb, 0, v);
	return cvbb;
};

public static byte[] f2bb (float v) {
	Convert.packF(cvbb, 0, v);
	return cvbb;
};

public static byte[] CF2bb (CxFloat v) {
	Convert.packF(cvbb, 0, v.x);
	Convert.packF(cvbb, 4, v.y);
	return cvbb;
};


// integer functions
public static int min (int x, int y) {return (x < y) ? x : y;};
public static int max (int x, int y) {return (x > y) ? x : y;};

// float functions
public static float fminf (float x, float y) {return (x < y) ? x : y;}
public static float fmaxf (float x, float y) {return (x > y) ? x : y;}
public static float sinf (double x) {return (float)(Math.sin(x));}
public static float cosf (double x) {return (float)(Math.cos(x));}
public static float tanf (double x) {return (float)(Math.tan(x));}
public static float atan2f (float x, float y) {
	return (float)(Math.atan2(x,y));
}
/**
 * The argument is in cycles rather than radians: 0.25 gives sin(pi/2) = 1. atan2cf likewise
 * returns cycles.
 */
public static float sincf (double x) {return (float)(Math.sin(x * (2.0 * Math.PI)));}
public static float coscf (double x) {return (float)(Math.cos(x * (2.0 * Math.PI)));}
public static float tancf (double x) {return (float)(Math.tan(x * (2.0 * Math.PI)));}
public static float atan2cf (float x, float y) {
	return (float)(Math.atan2(x,y)/(2.0*Math.PI));
};

public static float fabsf (float x) {return Math.abs(x);}
public static float invf (float x) {return 1.0F / x;}
public static float invfi (int  x) {return 1.0F / (x);}
public static float sqrtf (float x) {return (float)Math.sqrt(x);}
public static float log10f (float x) {return (float)Math.log10(x);}
public static float roundf (float x) {return (float)Math.round(x);}
public static float floorf (float x) {return (float)Math.floor(x);}
/**
 * The result is in [0, 1) even for negative input: -0.25 gives 0.75.
 */
public static float fracf (float x) {return (x - (float)Math.floor(x));}
/**
 * Wraps into [-0.5, 0.5): 0.75 gives frac(1.25) - 0.5 = -0.25.
 */
public static float wrapf (float x) {return (fracf(x + 0.5F) - 0.5F);}
public static float ceilf (float x) {return (float)Math.ceil(x);}
/**
 * Java % keeps the sign of x, unlike frac.
 */
public static float fmodf (float x, float y) {return (x % y);}
public static float powf (float x, float y) {return (float)Math.pow(x,y);}
public static int   fintf (float x) {return (int)x;}

// double functions
public static double sin (double x) {return Math.sin(x);}
public static double cos (double x) {return Math.cos(x);}
public static double sinc (double x) {return Math.sin(x * (2.0 * Math.PI));}
public static double cosc (double x) {return Math.cos(x * (2.0 * Math.PI));}
public static double tan (double x) {return Math.tan(x);}
public static double atan2 (double x, double y) {
	return Math.atan2(x,y);
};

public static double fabs (double x) {return Math.abs(x);}
public static double inv (double x) {return 1.0 / x;}
public static double sqrt (double x) {return Math.sqrt(x);}
public static double log10 (double x) {return Math.log10(x);}
public static double round (double x) {return Math.round(x);}
public static double floor (double x) {return Math.floor(x);}
public static double ceil (double x) {return Math.ceil(x);}
public static double frac (double x) {return (x - Math.floor(x));}
public static double wrap (double x) {return (frac(x + 0.5) - 0.5);}
public static double fmod (double x, double y) {return (x % y);}
public static double pow (double x, double y) {return Math.pow(x,y);}
public static double divdi (double x, int   y) {return x / y;}
/**
 * The power of two comes from an int shift, so y must stay between 0 and 30 for 1<<y to remain
 * positive.
 */
public static double divp2 (double x, int   y) {return x / (1 << y);}
public static double mulp2 (double x, int   y) {return x * (1 << y);}

// float scaling functions

public static float divfi (float x, int   y) {return x / y;}
public static float divfp2 (float x, int   y) {return x / (1 << y);}
public static float mulfp2 (float x, int   y) {return x * (1 << y);}

// double arithmetic
public static double muldf (double x, float y) {return x * y;}
public static double muldi (double x, int   y) {return x * y;}

// float arithmetic
public static float mulfi (float x, int  y) {return x * y;}
public static float mulff (float x, float y) {return x * y;}
public static int   mulif (int  x, float y) {return (int) (x * y);}
public static int   fint (double x) {return (int)x;}

// combine two floats into a complex value
public static void muxf (float x, float y, CxFloat cx) {
	cx.x = x; cx.y = y;
};

// phase dither amplitude (always off)
public static float phaseditherf() {
	return 0.0f;
};


// clipping functions

public static double clip (double x, double min, double max) {
	// NaN fails both comparisons and is returned unchanged.
	return (x < min) ? min : (x > max) ? max : x;
}

public static float clipf (float x, float min, float max) {
	return (x < min) ? min : (x > max) ? max : x;
}

public static int clipl (int x, int min, int max) {
	return (x < min) ? min : (x > max) ? max : x;
}

public static double sclip (double x, double mm) {
	return (x < -mm) ? -mm : (x > mm) ? mm : x;
}

public static float sclipf (float x, float mm) {
	return (x < -mm) ? -mm : (x > mm) ? mm : x;
}

public static int sclipl (int x, int mm) {
	return (x < -mm) ? -mm : (x > mm) ? mm : x;
}

public static short bswap2 (int x) {
	// Masking with 0xFF stops sign-extended high bits, and the short cast drops what x<<8 pushes
	// above 16 bits: 0x1234 gives 0x3412.
	return (short)(((x >> 8) & 0xFF) | (x << 8));
};

public static short bswap2 (short x) {
	return (short)(((x >> 8) & 0xFF) | (x << 8));
};

public static int bswap4 (int x) {
	return (((x >> 24) & 0xFF)) | (((x >> 8) & 0xFF00) | 
		  (((x << 8) & 0xFF0000)) | (x << 24));
};

/**
 * Counts set bits among the low n bits: x 0b1011 with n 3 gives 2. Because the shift is
 * arithmetic, n above 32 counts the sign bit again.
 */
public static int ones (int x, int n) {
	int ones = 0;
	for (int i = 0; i < n; i++) {
		ones += x & 1; x >>= 1;
	}
	return ones;
};

// complex helpers

public static void sincoscf (float pf, CxFloat sc) {
	// The phase is in cycles: 0.25 gives roughly (0, 1).
	double p = pf * (2.0 * Math.PI);
	sc.x = (float)Math.cos(p);
	sc.y = (float)Math.sin(p);
};

public static void pol2recf (float amp, float pf, CxFloat sc) {
	double p = pf * (2.0 * Math.PI);
	sc.x = amp * (float)Math.cos(p);
	sc.y = amp * (float)Math.sin(p);
};

public static void addcc (CxFloat a, CxFloat b, CxFloat c) {
	c.x = a.x + b.x; c.y = a.y + b.y;
};

/**
 * c must be a different object from a and b, because c.x is written before a.x and b.x are read
 * again for c.y.
 */
public static void mulcc (CxFloat a, CxFloat b, CxFloat c) {
	c.x = a.x * b.x - a.y * b.y;					
	c.y = a.x * b.y + a.y * b.x;					
};

public static void mulfc (float a, CxFloat b, CxFloat c) {
	c.x = a * b.x; c.y = a * b.y;
};

public static void mulcf (CxFloat a, float b, CxFloat c) {
	c.x = a.x * b; c.y = a.y * b;
};

/**
 * Saturates the product to [-1, 1].
 */
public static float mulffrnc (float x, float y) {
	float z = x * y;
	if (z > 1.0f) z = 1.0f;
	else if (z < -1.0f) z = -1.0f;
	return z;
};

public static void mulfcrnc (float a, CxFloat b, CxFloat c) {
	c.x = mulffrnc(a, b.x); c.y = mulffrnc(a, b.y);
};

// exponent of the smallest power of two >= num
		
public static int pow2ge (int num) {
	// Loops up from 2^0: num of 5 gives 3 and power2ge gives 8, and num of 1 or less gives 0. It
	// relies on num being at most 2^30.
	int pow = 0; while ((1 << pow) < num) pow++; return pow;
};

// smallest power of two >= num
		
public static int power2ge (int num) {
	int pow = 0; while ((1 << pow) < num) pow++; return 1 << pow;
};

/**
 * Resets the sum first, so c holds only this dot product of the first n elements.
 */
public static void msumf (float[] a, float[] b, SxFloat c, int n) {
	c.x = 0;
	for (int i = 0; i < n; i++) {
		c.x += a[i] * b[i];
	}
};

public static void msumcsf (float[] ax, float[] ay, float[] b, CxFloat c, int n) {
	c.x = 0; c.y = 0;
	for (int i = 0; i < n; i++) {
		c.x += ax[i] * b[i];
		c.y += ay[i] * b[i];
	}
};

/**
 * A plain complex product sum, with neither operand conjugated.
 */
public static void msumccf (float[] ax, float[] ay, float[] bx, float[] by, CxFloat c, int n) {
	c.x = 0; c.y = 0;
	for (int i = 0; i < n; i++) {
		c.x += ax[i] * bx[i] - ay[i] * by[i];
		c.y += ax[i] * by[i] + ay[i] * bx[i];
	}
};

/**
 * A leading NONE or OFF entry makes the first item index 0, and AUTO or ALL makes it -1. Otherwise
 * indices start at 1. The prefix test is case-sensitive, so callers pass upper case.
 */
public static int getListBase (String list) {
	return (list.startsWith("NONE,") || list.startsWith("OFF,")) ? 0 :
		   (list.startsWith("AUTO,") || list.startsWith("ALL,")) ? -1 : 1;
};

/**
 * Case-insensitive. For list "AUTO,JVM,CPU" and item "cpu", the indices run -1, 0, 1, so the
 * result is 1; -2 means no match.
 */
public static int findListItem (String list, String item) {
	int start = 0, base = 1, listLen = list.length(), itemLen = item.length();
	list = list.toUpperCase(); item = item.toUpperCase(); base = getListBase(list);
	for (int i = 0; i <= listLen; i++) {
		if (i == listLen || list.charAt(i) == ',') {
			// The test is a prefix match: "RE" matches an entry "REAL", and an empty item matches
			// the first entry.
			if (i >= start + itemLen && item.equals(list.substring(start, start + itemLen))) return base;
			start = i + 1; base++;
		}
	} return -2;
};

/**
 * Uses the same numbering as findListItem and returns the entry in upper case, or "Undefined" when
 * the index is out of range.
 */
public static String getListItem (String list, int index) {
	int start = 0, base = 1, listLen = list.length(); list = list.toUpperCase();
	base = getListBase(list);
	for (int i = 0; i <= listLen; i++) {
		if (i == listLen || list.charAt(i) == ',') {
			if (base == index) return list.substring(start, i);
			start = i + 1; base++;
		}
	} return "Undefined";
};

}
