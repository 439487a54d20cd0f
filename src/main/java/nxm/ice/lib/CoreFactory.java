/*
 * Builds a Core by reflection from a class name made of an option-derived package, the core name
 * and a factoryList suffix. Args switches choose the implementation, and for ICE targets a device
 * configuration string is built with input port, output port and COREIO settings. Flags are then
 * set on the core, and every implementation other than JVM gets allocNative called with that
 * configuration.
 */
package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;

// CoreFactory - a class for creating cores

public class CoreFactory {

// common definitions
public static final String factoryList	= "JVM,CPU,PHI,GPU,MLS,VHS,ICE";
/**
 * These are positions in factoryList, used both to parse /CORE and to form the class-name suffix.
 */
public static final int    JVM			= 0;
public static final int    CPU			= 1;
public static final int    PHI			= 2;
public static final int    GPU			= 3;
public static final int    MLS			= 4;
public static final int    VHS			= 5;
public static final int    ICE			= 6;

public static final int ARRAY  = 0;
public static final int STREAM = 1;
public static final int BUFFER = 2;
public static final int PACKET = 3;

/**
 * FCXI and 0x10 are ORed into halo.flgs when /XAB and /XIO are set.
 */
public static final int FRAW = 0;
public static final int FCXI = 8;
public static final int FBIT = 2;
public static final int XAXI = 3;
public static final int FALL = 4;

public static final int VERBOSE = 0;

public static class TypeDef {};
public static String defKeys = null;

public static Core getCore (String name, Args args) {

	// A name such as "fft;ice" carries its own option, which replaces args.option; /COREOPT
	// overrides both.
	String config = null, cflags = null, opt = args.option;
	int i = name.indexOf(";");
	if (i > 0) {
		opt = name.substring(i + 1);
		name = name.substring(0, i);
	}

	Core core;
	opt = args.getS("/COREOPT", opt);
	String path  = "nxm.".concat((opt.toLowerCase())).concat(".core");
	int impl = ICE; int coreio = 1;

	// ICEX keeps the ICE implementation but sets COREIO to 0.
	if (args.getS("/CORE").equals("ICEX"))
		coreio = 0;
	else
		impl = args.getSelectionIndex("/CORE", factoryList, 0, -1);

	if (impl == VHS && args.isPresent("/COREDEV"))
		impl  = ICE;

	if (impl == ICE) {

	// build the ICE device configuration string,
	// adding default IPORT and OPORT when missing

		String alias = args.getS("/COREDEV", "PIC1AUTO:11");
		int bar = alias.indexOf('|'), colon = alias.indexOf(':');
		if (bar > 0) {cflags = alias.substring(bar); alias = alias.substring(0,bar);}

		// "PM2CORE3" after the colon gives 23, so pmi is 2 and ci is 3. A bare "-3" maps to 43,
		// and no colon at all leaves 11.
		int cindex = 11;
		if (colon > 0) {
			cindex = 0;
			String cport = alias.substring(colon+1);
			if (cport.startsWith("PM")) {
				cindex = Convert.s2l(cport.substring(2,3)) * 10;
				cport  = cport.substring(3);
			}
			if (cport.startsWith("CORE")) {cport = cport.substring(4);}
			cindex += Convert.s2l(cport);
			if (cindex < 0) cindex = 40 - cindex; // map negative indices above 40
			alias = alias.substring(0, colon);
		}

		int pmi = cindex / 10;
		int ci  = cindex % 10;
		// Odd core indices map to input side 1 and even ones to side 2: ci 3 gives (4 % 2) + 1 =
		// 1.
		int side= (ci + 1) % 2 + 1;

		config = MDevIce.getConfig(args, alias);
		if (config.indexOf(",IPORT=") < 0) config += ",IPORT=PM0CORE" + side;
		if (config.indexOf(",OPORT=") < 0) config += ",OPORT=PM" + pmi + "CORE" + ci;
		config += ",COREIO="+coreio;
		// The text from the bar onward, bar included, is appended after the generated ports.
		if (cflags != null) config += cflags;
	}

	if ((core = getCore(path, name, impl)) != null) {
		if (args.getState("/XAB")) core.halo.flgs |= FCXI;
		if (args.getState("/XIO")) core.halo.flgs |= 0x10;
	} if (impl > 0) {
		core.allocNative(config);
	} return core;
}

public static Core getCore (String path, String name, int impl) {

	// For example, path "nxm.ice.core", name "fft" and ICE give the class name
	// "nxm.ice.core.fft$ICE".
	path = path + "." + name + "$" + Parser.get(factoryList, impl, -1);
	Core core = (Core)Shell.getInstanceForClassName(path);
	core.halo.impl = impl;
	return core;
}

public static byte getDataType (int impl) {
	// VHS and ICE report 'I'; every other implementation reports 'F'.
	return (impl == VHS || impl == ICE) ? (byte)'I' : (byte)'F';
}

}
