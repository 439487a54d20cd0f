package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArgsTest {
	private final Args a=new Args("ICE","/pt=vrt","/Core=jvm","/VRTFLAGS=bige,nosid","/RT","/WRAP=0","/SRCADDR=0xC0A80001");

	@Test
	void choicesAreOneBasedAndSelectionsAddTheBase() {
		assertEquals(3,a.getChoice("/PT","ICE,SDDS,VRT,VRTL",1));
		assertEquals(2,a.getChoice("/SINK","Net,File",2));
		assertEquals(0,a.getSelectionIndex("/CORE","JVM,CPU,PHI",6,-1));
		assertEquals("JVM",Parser.get("JVM,CPU,PHI",0,-1));
		assertThrows(MidasException.class,()->a.getChoice("/CORE","ICE,SDDS",1));
	}

	@Test
	void optionMaskSetsTheBitOfEachName() {
		assertEquals(2|16,a.getOptionMask("/VRTFLAGS","TRIM,BIGE,NOID,CTX,NOSID",1));
		assertEquals(4,Parser.mask("TRIM,BIGE,NOID","noid",0));
	}

	@Test
	void switchesAndNumbers() {
		assertTrue(a.getState("/rt"));
		assertFalse(a.getState("/WRAP"));
		assertEquals(0xC0A80001,a.getL("/SRCADDR",7));
		assertEquals("",a.getS("IN"));
	}
}
