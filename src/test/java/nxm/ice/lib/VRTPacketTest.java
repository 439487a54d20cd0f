/*
 * Writes DataFiles through a VRTPacket handler and reads them back through a DataFile opened
 * without a format, which finds the packet handler itself. Each write of setBytes bytes is one
 * packet. upCount after each write advances the Count that listHeader shows, and setTC sets the
 * time code of the packets that follow. The tests cover detached headers, complex data, no stream
 * id, 12-bit packing with a trailer, and no class id.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Time;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VRTPacketTest {
	@TempDir Path dir;

	@Test
	void detachedHeadersReadBackPacketByPacketWithTheirListing() throws Exception {
		byte[] data=new byte[3*1024];
		new Random(1).nextBytes(data);
		String name=dir.resolve("v.tmp").toString();
		// The (DET) suffix puts the packet headers in a separate .det file.
		DataFile out=new DataFile(null,name+"(DET)","1000","SI",2);
		VRTPacket vp=new VRTPacket("SI",0);
		vp.setBytes(1024);
		vp.setTC(1.7e9,0.25);
		out.setPacketHandler(vp);
		out.open();
		for (int i=0; i<3; i++) {
			out.write(data,i*1024,1024);
			vp.upCount();
		}
		out.close();
		// The data file holds only the data; each packet's 32 header bytes go to v.tmp.det.
		assertEquals(512+3*1024,Files.size(dir.resolve("v.tmp")));
		assertEquals(512+3*32,Files.size(dir.resolve("v.tmp.det")));

		// An empty format takes everything from the file, the packet handler included.
		DataFile in=new DataFile(null,name,"","",0);
		in.open();
		PacketHandler ph=in.getPacketHandler();
		byte[] back=new byte[1024];
		for (int i=0; i<3; i++) {
			assertEquals(1024,in.read(back,0,1024));
			assertArrayEquals(Arrays.copyOfRange(data,i*1024,i*1024+1024),back);
			assertTrue(ph.hasHeader());
			String list=ph.listHeader();
			// 1024 SI bytes are 512 elements.
			assertTrue(list.startsWith("VRT-Packet ID=0x104D77 Stream=1 Count="+i+" Size=512 Bits=16 TC="),list);
		}
		assertEquals(-1,in.read(back,0,1024));
		in.close();
	}

	@Test
	void complexFileReadsBackWholeWithPacketSizesAndTimeCodes() throws Exception {
		byte[] data=new byte[2*1024];
		new Random(2).nextBytes(data);
		String name=dir.resolve("c.tmp").toString();
		DataFile out=new DataFile(null,name,"1000","CI",2);
		VRTPacket vp=new VRTPacket("CI",0);
		vp.setBytes(1024);
		out.setPacketHandler(vp);
		out.open();
		for (int i=0; i<2; i++) {
			// Set before each write, so packet i carries 1.7e9+i plus 0.5.
			vp.setTC(1.7e9+i,0.5);
			out.write(data,i*1024,1024);
			vp.upCount();
		}
		out.close();

		DataFile in=new DataFile(null,name,"","",0);
		in.open();
		assertEquals(512,in.getSize());		// CI elements
		PacketHandler ph=in.getPacketHandler();
		byte[] back=new byte[1024];
		for (int i=0; i<2; i++) {
			assertEquals(1024,in.read(back,0,1024));
			assertArrayEquals(Arrays.copyOfRange(data,i*1024,i*1024+1024),back);
			assertTrue(ph.listHeader().endsWith("Count="+i+" Size=512 Bits=16 TC="+new Time(1.7e9+i,0.5).toString(12)),ph.listHeader());
		}
		assertEquals(-1,in.read(back,0,1));
		in.close();
	}

	@Test
	void packetsWithoutStreamOrClassIdReadBackAtAnOffsetWithTheirTrailer() throws Exception {
		// The data starts 6 bytes in, to test writing from an offset; the clone shows the source
		// bytes before those 6 are unchanged.
		byte[] data=new byte[6+2048];
		new Random(3).nextBytes(data);
		byte[] before=data.clone();
		String name=dir.resolve("n.tmp").toString();
		// SI data packed to 12 bits, 768 bytes (512 elements) a packet, no stream id word.
		DataFile out=new DataFile(null,name,"1000","SI",2);
		VRTPacket vp=new VRTPacket("SI",VRTPacket.FLG_NOSID);
		vp.setBits(12);
		vp.setBytes(768);
		vp.setTrailer(0x12345678);
		out.setPacketHandler(vp);
		out.open();
		out.write(data,6,2048);
		out.close();
		assertArrayEquals(Arrays.copyOf(before,6),Arrays.copyOf(data,6));
		// 24 header bytes, then the data and the trailer.
		ByteBuffer f=ByteBuffer.wrap(Files.readAllBytes(dir.resolve("n.tmp")));
		// 2048 bytes at 12 bits make 1024 elements, or two 768-byte packets, each with a 24-byte
		// header and a 4-byte trailer.
		assertEquals(512+2*(24+768+4),f.capacity());
		// The first trailer follows the first packet's data.
		assertEquals(0x12345678,f.getInt(512+24+768));
		assertEquals(0x12345678,f.getInt(f.capacity()-4));

		DataFile in=new DataFile(null,name,"","",0);
		in.open();
		byte[] back=new byte[6+2048];
		assertEquals(2048,in.read(back,6,2048));
		in.close();
		// The low 4 bits of each 16 are dropped.
		for (int i=6; i<back.length; i+=2) {
			// Little-endian SI puts the low bits in the even byte, so its low nibble comes back
			// zero.
			assertEquals(before[i]&0xF0,back[i]&0xFF,"byte "+i);
			assertEquals(before[i+1],back[i+1],"byte "+(i+1));
		}

		// Without a class id word the packets hold the file's bits.
		out=new DataFile(null,name,"1000","SI",2);
		// At 16 bits, read into offset 0, the data must match exactly.
		vp=new VRTPacket("SI",VRTPacket.FLG_NOID);
		vp.setBytes(1024);
		out.setPacketHandler(vp);
		out.open();
		out.write(before,6,2048);
		out.close();
		in=new DataFile(null,name,"","",0);
		in.open();
		assertEquals(2048,in.read(back,0,2048));
		in.close();
		assertArrayEquals(Arrays.copyOfRange(before,6,2054),Arrays.copyOf(back,2048));
	}
}
