/*
 * Drives the sinkice primitive from header files built by input() to UDP, packet files, NetFile
 * captures, RtFile overwrites, archives and lossy output, then checks the bytes. payloads() strips
 * each packet's header and trailer so data can be compared with the input, and swap2() undoes the
 * byte-pair swap SDDS applies. Packet counts, time codes and sizes are traced from the element
 * count, the element size and the transfer length.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.IntStream;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SinkiceTest {
	@TempDir Path dir;

	/** Writes a header file (format SB, SI or CI) of random data starting at time wsec+0.5; returns the data. */
	private byte[] input(String name,String fmt,int n,double xdelta,double wsec) throws Exception {
		// 1 byte an element for B and 2 otherwise, doubled for C.
		byte[] data=new byte[n*(fmt.charAt(1)=='B'?1:2)*(fmt.charAt(0)=='C'?2:1)];
		// Seeded by the name, so a file's data is the same on every run.
		new Random(name.hashCode()).nextBytes(data);
		String h="FORMAT="+fmt+"\nSIZE="+n+"\nXDELTA="+xdelta+"\nTIME="+wsec+" 0.5\n";
		// The header is the key text padded to 512 bytes, with the data after it.
		byte[] file=Arrays.copyOf(h.getBytes(),512+data.length);
		System.arraycopy(data,0,file,512,data.length);
		Files.write(dir.resolve(name),file);
		return data;
	}
	private String p(String name) {
		return dir.resolve(name).toString();
	}
	private byte[] data(String name) throws Exception {
		byte[] b=Files.readAllBytes(dir.resolve(name));
		return Arrays.copyOfRange(b,512,b.length);
	}
	private static void run(String... words) {
		assertEquals(0,Shell.run(words));
	}
	private static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}
	private static byte[] swap2(byte[] b) {
		byte[] s=new byte[b.length];
		// i^1 exchanges the bytes of each pair.
		for (int i=0; i<b.length; i++) s[i]=b[i^1];
		return s;
	}
	/** The data of packets of hdr header, len data and tail trailer bytes. */
	private static byte[] payloads(byte[] b,int hdr,int len,int tail) {
		// Only whole packets count; a partial packet at the end is dropped.
		ByteBuffer out=ByteBuffer.allocate(b.length/(hdr+len+tail)*len);
		for (int o=0; o<b.length; o+=hdr+len+tail) out.put(b,o+hdr,len);
		return out.array();
	}

	@Test
	void netSendsHeaderThenPayloadAsOneDatagramPerPacket() throws Exception {
		// 1024 CI elements are 4096 bytes, or four 1024-byte packets of 256 elements.
		byte[] in=input("in.tmp","CI",1024,1e-4,1.7e9);
		try (DatagramSocket rx=new DatagramSocket(0,InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(2000);
			String out="OUT=udp://127.0.0.1:"+rx.getLocalPort();
			long t0=System.nanoTime();
			run("sinkice","IN="+p("in.tmp"),out,"/RT");
			// Real-time pacing releases the 4th transfer of 256 elements 3*256*1e-4 s after the first.
			assertTrue(System.nanoTime()-t0>=0.0768e9);
			run("sinkice","IN="+p("in.tmp"),out,"/PT=SDDS");
			assertEquals(1,Shell.run("sinkice","IN="+p("in.tmp"),"OUT=udp://127.0.0.1"));	// no port
			// The /RT run sends the first 4 datagrams and the SDDS run the next 4; the run that
			// failed sends none.
			for (int i=0; i<8; i++) {
				byte[] b=new byte[2048];
				DatagramPacket dp=new DatagramPacket(b,b.length);
				rx.receive(dp);
				int k=i%4;
				byte[] payload=Arrays.copyOfRange(in,k*1024,k*1024+1024);
				if (i<4) {
					assertEquals(64+1024,dp.getLength());
					assertEquals(6776421,le(b).getInt(0));
					// The count word at byte 4 is the packet index.
					assertEquals(k,le(b).getInt(4));
					assertEquals(1.7e9,le(b).getDouble(32));
					// Each packet of 256 elements at 1e-4 s advances the fractional time by
					// 0.0256.
					assertEquals(0.5+k*256e-4,le(b).getDouble(40),1e-9);
					assertArrayEquals(payload,Arrays.copyOfRange(b,64,1088));
				} else {
					// SDDS: standard and network-byte-order flags, 16 bits, big-endian count, swapped data.
					assertEquals(56+1024,dp.getLength());
					assertEquals(0x82,b[0]&0xFF);
					assertEquals(16,b[1]);
					// The count is big-endian, unlike the little-endian fields of the other
					// header.
					assertEquals(k,ByteBuffer.wrap(b).getShort(2));
					assertArrayEquals(swap2(payload),Arrays.copyOfRange(b,56,1080));
				}
			}
		}
	}

	@Test
	void filePacketsReadBackThroughTheirHandlerAndIceInputReusesIt() throws Exception {
		// 2048 SI elements are 4096 bytes.
		byte[] in=input("in.tmp","SI",2048,1e-3,1.7e9);
		for (String pt : new String[] {"ICE","SDDS","VRT"}) {
			run("sinkice","IN="+p("in.tmp"),"OUT="+p(pt+".tmp"),"/PT="+pt);
			DataFile df=new DataFile(null,p(pt+".tmp"),"","",0);
			df.open();
			// Reading back picks the handler class that matches the packet type.
			assertEquals("nxm.ice.lib."+pt+"Packet",df.getPacketHandler().getClass().getName());
			byte[] back=new byte[in.length];
			assertEquals(in.length,df.read(back,0,back.length));
			assertEquals(-1,df.read(back,0,1));
			df.close();
			assertArrayEquals(pt.equals("SDDS")?swap2(in):in,back,pt);
		}
		// Packed to 12 bits, a transfer fills whole 32-bit words: 672 elements of the 2048.
		run("sinkice","IN="+p("in.tmp"),"OUT="+p("v12.tmp"),"/PT=VRT","/BITS=12");
		DataFile df=new DataFile(null,p("v12.tmp"),"","",0);
		df.open();
		byte[] back=new byte[3*672*2];
		assertEquals(back.length,df.read(back,0,back.length));
		assertEquals(-1,df.read(back,0,1));
		df.close();
		// Even bytes keep only their high nibble, and odd bytes come back whole.
		for (int i=0; i<back.length; i++) assertEquals(i%2==0?in[i]&0xF0:in[i]&0xFF,back[i]&0xFF,"byte "+i);
		byte[] ice=data("ICE.tmp");
		// Four 1024-byte packets, each after a 64-byte header.
		assertEquals(4*(64+1024),ice.length);
		// The last packet's header has count 3 at byte 4 and data size 1024 at byte 8.
		assertEquals(3,le(ice).getInt(3*1088+4));
		assertEquals(1024,le(ice).getInt(3*1088+8));
		// ICE to ICE keeps the input's packet headers, counts and time codes included.
		run("sinkice","IN="+p("ICE.tmp"),"OUT="+p("ICE2.tmp"));
		assertArrayEquals(ice,data("ICE2.tmp"));
	}

	@Test
	void netFilePutsAnEthernetIpUdpPrefixBeforeEachPacket() throws Exception {
		// 512 CI elements are 2048 bytes, or two SDDS packets of 1024.
		byte[] in=input("in.tmp","CI",512,1e-3,1.7e9);
		run("sinkice","IN="+p("in.tmp"),"OUT="+p("nf.tmp"),"/SINK=NetFile","/PT=SDDS","/SRCPORT=1234","/DSTPORT=5678");
		byte[] b=data("nf.tmp");
		assertEquals(2*(48+56+1024),b.length);
		ByteBuffer f=ByteBuffer.wrap(b);
		// Each frame is a 48-byte prefix, a 56-byte SDDS header and 1024 data bytes: 1128 in all.
		for (int i=0, o=0; i<2; i++, o+=1128) {
			assertEquals(0x0800,f.getShort(o+18));			// IPv4
			assertEquals(20+8+56+1024,f.getShort(o+22));	// IP length
			assertEquals(17,b[o+29]);						// UDP
			assertEquals(1234,f.getShort(o+40));			// source port first
			assertEquals(5678,f.getShort(o+42));
			assertEquals(8+56+1024,f.getShort(o+44));		// the UDP length that marks SDDS
			// The SDDS count, two bytes into the header that follows the 48-byte prefix.
			assertEquals(i,f.getShort(o+48+2));
			assertArrayEquals(swap2(Arrays.copyOfRange(in,i*1024,i*1024+1024)),Arrays.copyOfRange(b,o+104,o+1128));
		}
		// A transfer that is not a whole number of SDDS packets is made one.
		run("sinkice","IN="+p("in.tmp"),"OUT="+p("nf2.tmp"),"/SINK=NetFile","/PT=SDDS","/SRCPORT=1234","/DSTPORT=5678","/PKTLEN=1536");
		assertArrayEquals(b,data("nf2.tmp"));
	}

	@Test
	void capturesGiveTheirDataBackThroughPkt2dat() throws Exception {
		// 4096 SI elements are 8192 bytes: eight ICE packets, each a 1136-byte capture frame.
		byte[] in=input("in.tmp","SI",4096,1e-3,1.7e9);
		run("sinkice","IN="+p("in.tmp"),"OUT="+p("ice.tmp"),"/PT=ICE");
		run("sinkice","IN="+p("ice.tmp"),"OUT="+p("cap.tmp"),"/SINK=NetFile");
		byte[] b=data("cap.tmp");
		assertEquals(8*1136,b.length);
		int o=7*1136+48;	// the last packet keeps the input's time code
		// Packet 7 starts 7·512 elements at 1e-3 s after 1.7e9+0.5; the whole and fractional parts
		// are summed.
		assertEquals(1.7e9+0.5+7*512e-3,le(b).getDouble(o+32)+le(b).getDouble(o+40),1e-6);
		run("icecore","NAME=PKT2DAT","IN="+p("cap.tmp"),"OUT="+p("pkt.tmp"),"/PKTLEN=1136","/KEYS={L:MCIP=-1,L:MCID=-1}");
		assertArrayEquals(in,data("pkt.tmp"));
		// Without a SID word VRTL puts the stream id where PKT2DAT reads it, above the data format.
		run("sinkice","IN="+p("in.tmp"),"OUT="+p("vrtl.tmp"),"/SINK=NetFile","/PT=VRTL","/SID=7");
		// The word 8 bytes into the packet after the 48-byte prefix holds the SID above the data
		// format.
		assertEquals(0x0007000F,ByteBuffer.wrap(data("vrtl.tmp")).getInt(48+8));
		run("icecore","NAME=PKT2DAT","IN="+p("vrtl.tmp"),"OUT="+p("pkt.tmp"),"/PKTLEN=1096","/KEYS={L:MCIP=-1,L:MCID=7}");
		assertArrayEquals(in,data("pkt.tmp"));
		// Packed to 12 bits, each capture frame carries the payload that the File sink's packet does:
		// 6 transfers of 672 elements, 1008 bytes after a 28-byte header and before a 4-byte trailer.
		run("sinkice","IN="+p("in.tmp"),"OUT="+p("v12.tmp"),"/PT=VRT","/BITS=12");
		run("sinkice","IN="+p("in.tmp"),"OUT="+p("v12cap.tmp"),"/SINK=NetFile","/PT=VRT","/BITS=12");
		byte[] file=data("v12.tmp");
		// 4096 elements at 672 a transfer make 6 transfers (4032 elements), each 28+1008+4 = 1040
		// bytes.
		assertEquals(6*1040,file.length);
		// The capture frames add the 48-byte prefix in front of each packet.
		assertArrayEquals(payloads(file,28,1008,4),payloads(data("v12cap.tmp"),48+28,1008,4));
	}

	@Test
	void rtFileWritesOverAPlainFileInPlace() throws Exception {
		byte[] in=input("in.tmp","CI",512,1e-3,1.7e9);
		byte[] old=input("rt.tmp","CI",1024,1e-3,0);
		run("sinkice","IN="+p("in.tmp"),"OUT="+p("rt.tmp"),"/SINK=RtFile");
		// The 2048 bytes written replace the start of the old file's data, and the rest is kept.
		System.arraycopy(in,0,old,0,in.length);
		assertArrayEquals(old,data("rt.tmp"));
	}

	@Test
	void archivePlaysFileByFileFromTopMinusDurationToTop() throws Exception {
		byte[][] f=new byte[5][];
		// Files of 10.24 s starting every 10 s from 0.5; one transfer is a whole file.
		for (int i=1; i<5; i++) f[i]=input(String.format("arch_%04d.tmp",i),"SB",1024,0.01,10*(i-1));
		// Top 45: the last file with a whole transfer by 45 is 4; start at 45-22: file 3.
		run("sinkice","IN="+p("arch.tmp"),"OUT="+p("a.tmp"),"/ARCHSF","/ARCHTOP=45","/ARCHDUR=22");
		// Each packet here has a 64-byte header and no trailer.
		assertArrayEquals(cat(f[3],f[4]),payloads(data("a.tmp"),64,1024,0));
		// Without a top, playing goes on to the last file.
		run("sinkice","IN="+p("arch.tmp"),"OUT="+p("b.tmp"),"/ARCHSF=2");
		assertArrayEquals(cat(f[2],f[3],f[4]),payloads(data("b.tmp"),64,1024,0));
	}
	private static byte[] cat(byte[]... parts) {
		ByteBuffer bb=ByteBuffer.allocate(parts.length*parts[0].length);
		for (byte[] p : parts) bb.put(p);
		return bb.array();
	}

	@Test
	void lossyDropsTheFirstTransfersOfEachHundredAndFilesKeepTheCountGap() throws Exception {
		// 310 transfers of 16 bytes, one packet each.
		byte[] in=input("in.tmp","SB",310*16,1e-3,1.7e9);
		run("sinkice","IN="+p("in.tmp"),"OUT="+p("l.tmp"),"/PKTLEN=16","/LOSSY=2");
		byte[] b=data("l.tmp");
		// Per 100 transfers: none dropped, then 1, then 2, then back to 1.
		int[] kept=IntStream.range(0,310).filter(k -> k!=100&&k!=200&&k!=201&&k!=300).toArray();
		// 64 header bytes and 16 data bytes a packet.
		assertEquals(kept.length*80,b.length);
		for (int j=0; j<kept.length; j++) {
			// The count at byte 4 keeps each transfer's own index, so the dropped ones leave gaps.
			assertEquals(kept[j],le(b).getInt(j*80+4));
			assertArrayEquals(Arrays.copyOfRange(in,kept[j]*16,kept[j]*16+16),Arrays.copyOfRange(b,j*80+64,j*80+80));
		}
	}
}
