package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFileTest {
	@Test
	void readsHandMadeHeaderInElements(@TempDir Path dir) throws Exception {
		byte[] file=new byte[512+40];
		byte[] hdr="FORMAT=CI\nXDELTA=1e-6\nTIME=100 0.5\n".getBytes();
		System.arraycopy(hdr,0,file,0,hdr.length);
		file[512]=7;
		Path p=Files.write(dir.resolve("in.tmp"),file);
		DataFile df=new Args("","IN="+p).getDataFile("IN","1000","S#,C#",0);
		df.open();
		assertEquals(4.0,df.dbpe);
		assertEquals(10.0,df.getSize());
		assertEquals(1e-6,df.getXDelta());
		assertEquals(100.5,df.getTime().getWSec()+df.getTime().getFSec());
		Data d=df.getDataBuffer(8);
		assertEquals(8,df.read(d));
		assertEquals(7,d.buf[0]);
		assertEquals(2,df.read(d));
		assertEquals(-1,df.read(d));
		df.close();
		DataFile m=new DataFile(null,dir.resolve("none").toString(),"","",0);
		m.open(128);							// a missing optional file stays closed
		assertEquals(false,m.isOpen());
	}
}
