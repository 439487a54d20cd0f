package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertTest {
	@Test
	void byteOrders() {
		byte[] b=new byte[8];
		Convert.packI(b,0,(short)8);				// no rep: little-endian, as on the wire for EtherType 0x0800
		Convert.packL(b,2,0x01020304,(byte)'I');
		assertArrayEquals(new byte[]{8,0,1,2,3,4,0,0},b);
		assertEquals(0x04030201,Convert.unpackL(b,2,(byte)'E'));
		Convert.swap2(b,0,2);						// counts elements: two 2-byte swaps
		assertArrayEquals(new byte[]{0,8,2,1,3,4,0,0},b);
	}

	@Test
	void tableFromFile(@TempDir Path dir) throws Exception {
		Path f=Files.writeString(dir.resolve("keys.txt"),"{ D:RATIO=2.5,\n FILT={A=1,B=x} ,NAME=z}\n");
		Table t=Convert.o2t(f.toString(),null);
		assertArrayEquals(new String[]{"D:RATIO","FILT","NAME"},t.getKeys());
		assertEquals(2.5,t.getData("D:RATIO").toD());
		Table n=(Table)t.get("FILT");
		assertEquals("x",n.getData("B").toString());
		assertEquals("z",t.get("NAME"));
	}
}
