/*
 * Has CoreFactory build an LRS core with /CORE and /COREDEV arguments, then checks the device
 * configuration string of the CoreNative it returns.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import nxm.sys.lib.Args;
import org.junit.jupiter.api.Test;

class CoreFactoryTest {

	private static String config(String core, String dev) {
		// Both cases give a CoreNative, whose config holds the parsed ports and flags.
		return ((CoreNative)CoreFactory.getCore("LRS",new Args("ICE",core,dev))).config;
	}

	@Test
	void iceConfigGetsPortsFromCoreDev() {
		// PM2CORE3 is index 23: output on PM2CORE3, input on side 1.
		assertEquals("ICEPIC,DEVNO=1,IOM=NONE,PM=AUTO,IPORT=PM0CORE1,OPORT=PM2CORE3,COREIO=1",
			config("/CORE=ICE","/COREDEV=PIC1AUTO:PM2CORE3"));
		// -3 maps above 40 to 43; ICEX clears COREIO and the flags after '|' go last.
		assertEquals("ICEPIC,DEVNO=2,IOM=NONE,PM=X,IPORT=PM0CORE1,OPORT=PM4CORE3,COREIO=0|F1",
			config("/CORE=ICEX","/COREDEV=PIC2X:-3|F1"));
	}
}
