/*
 * Runs the icecore and sinkice primitives through Shell.run on temporary files and compares their
 * output data with the input. file() writes a DataFile of the given format, data() strips
 * DataFile.HEADER, and ramp() gives CI samples of known value. Shell.run returns 0 on success and
 * 1 on a failed key. The cores must give matching bytes whether run as JVM, CPU or ICE.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IcecoreTest {
	@TempDir Path dir;

	private String file(String name, String format, byte[] data) {
		String fn = dir.resolve(name).toString();
		DataFile df = new DataFile(null,fn,"1000",format,2);
		df.open();
		df.write(data,0,data.length);
		df.close();
		return fn;
	}

	private byte[] data(String fn) throws Exception {
		byte[] b = Files.readAllBytes(Path.of(fn));
		// Only the data after the fixed header is compared.
		return Arrays.copyOfRange(b,DataFile.HEADER,b.length);
	}

	private String out(String name) {
		return dir.resolve(name).toString();
	}

	/** CI samples x=16i, y=-8i. */
	private static byte[] ramp(int n) {
		byte[] b = new byte[4*n];
		for (int i=0; i<n; i++) {
			Convert.packI(b,4*i,(short)(16*i));
			Convert.packI(b,4*i+2,(short)(-8*i));
		}
		return b;
	}

	@Test
	void streamCoreAddsNoiseScaledByItsKey() throws Exception {
		byte[] in = ramp(1536);
		String fi = file("in.tmp","CI",in);
		assertEquals(0,Shell.run("icecore","NAME=LRS","IN="+fi,"OUT="+out("o.tmp"),"/KEYS={L:GAIN=-40}"));
		byte[] o = data(out("o.tmp"));
		assertEquals(in.length,o.length);
		// GAIN=-40 scales the noise to 2^(-40/6) of full scale, 322 counts.
		int max = 0;
		for (int i=0; i<o.length; i+=2)
			max = Math.max(max,Math.abs(Convert.unpackI(o,i,(byte)'E')-Convert.unpackI(in,i,(byte)'E')));
		// 32768·2^(-40/6) ≈ 322.5, and the peak must pass half of that.
		assertTrue(max > 161 && max <= 323,"noise "+max);
	}

	@Test
	void packetCoreGivesBackThePayloadOfACapture() throws Exception {
		byte[] in = ramp(1024);
		String fi = file("in.tmp","CI",in);
		assertEquals(0,Shell.run("sinkice","IN="+fi,"OUT="+out("cap.tmp"),"/SINK=NetFile"));
		// Frames of 48 + 64 + 1024 bytes; any multicast address and channel.
		assertEquals(0,Shell.run("icecore","NAME=PKT2DAT","IN="+out("cap.tmp"),"OUT="+out("o.tmp"),
			"/PKTLEN=1136","/KEYS={L:MCIP=-1,L:MCID=-1}"));
		// Every ramp byte comes back in order.
		assertArrayEquals(in,data(out("o.tmp")));
	}

	@Test
	void unknownKeyIsOneMessage() {
		String fi = file("in.tmp","CI",ramp(16));
		PrintStream err = System.err;
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		// Standard error is captured for the single message and restored in finally, even if the
		// run throws.
		System.setErr(new PrintStream(msg));
		try {
			assertEquals(1,Shell.run("icecore","NAME=LRS","IN="+fi,"OUT="+out("o.tmp"),"/KEYS={L:BOGUS=1}"));
		} finally {
			System.setErr(err);
		}
		assertEquals("Problem setting key=L:BOGUS to value=1.0",msg.toString().trim());
	}

	@Test
	void nativeImplementationsGiveTheJvmOutput() throws Exception {
		// Floats go through the card's format for ICE (Core.load/unload and the stand-in's model).
		byte[] in = new byte[4*2048];
		// A base of 1, a spike of 6 at every i%100 == 50 and a 0.1 sine give MFPP peaks to find.
		for (int i=0; i<2048; i++) Convert.packF(in,4*i,(float)(1+(i%100==50?5:0)+0.1*Math.sin(i)));
		String fi = file("in.tmp","SF",in);
		String[] cores = {"/CORE=JVM","/CORE=CPU","/CORE=ICE"};
		for (String core : cores)
			assertEquals(0,Shell.run("icecore","NAME=MFPP","IN="+fi,"OUT="+out(core.substring(6)),core,
				"/KEYS={L:FRAME=256,L:WIDTH=8,L:NTOP=4}"));
		byte[] jvm = data(out("JVM"));
		// Each 256-value frame is followed by its table of 4 (value,index) records.
		assertEquals(in.length+8*32,jvm.length);
		assertArrayEquals(jvm,data(out("CPU")));
		assertArrayEquals(jvm,data(out("ICE")));
	}

	@Test
	void ramdOutputIsARing() throws Exception {
		// ramd: files live in the temporary directory, so out("ring") reads the ring's file.
		System.setProperty("ramd.dir",dir.toString());
		DataFile ring = new DataFile(null,"ramd:ring","1000","CI",0);
		ring.setSize(1024);
		ring.open(3);
		ring.close();
		byte[] in = ramp(1536);
		// Six transfers of 256 samples into a ring of 1024: the last two overwrite the first two.
		assertEquals(0,Shell.run("sinkice","IN="+file("in.tmp","CI",in),"OUT=ramd:ring","/SINK=RtFile"));
		byte[] o = data(out("ring"));
		// Transfers 4 and 5 (samples 1024 to 1535, bytes 4096 to 6143) land at 0, and transfers 2
		// and 3 stay at samples 512 to 1023.
		assertArrayEquals(Arrays.copyOfRange(in,4096,6144),Arrays.copyOfRange(o,0,2048));
		assertArrayEquals(Arrays.copyOfRange(in,2048,4096),Arrays.copyOfRange(o,2048,4096));
		// In a ring of 900 a fourth transfer would pass the end, so it starts over at 0.
		ring = new DataFile(null,"ramd:ring9","1000","CI",0);
		ring.setSize(900);
		ring.open(3);
		ring.close();
		assertEquals(0,Shell.run("sinkice","IN="+file("in.tmp","CI",in),"OUT=ramd:ring9","/SINK=RtFile"));
		o = data(out("ring9"));
		// Transfers 3, 4 and 5 (input bytes 3072 to 6143) overwrite 0 to 767. Samples 768 to 899,
		// 132 of them, are never written and stay zero.
		assertArrayEquals(Arrays.copyOfRange(in,3072,6144),Arrays.copyOfRange(o,0,3072));
		assertArrayEquals(new byte[4*132],Arrays.copyOfRange(o,3072,3600));
	}
}
