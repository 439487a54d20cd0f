/*
 * Exercises the building blocks the cores share: Stream bit packing and its read/write flags, Q15
 * complex packing, Buffer queues in native memory fed from DataFiles, Dma copies with optional
 * byte swap, typed Value access, Kaiser FIR design, polyphase ROM interpolation, and the StatBuf
 * window. Each test checks exact bytes or numbers worked out from its inputs.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import nxm.ice.core.Filters;
import nxm.ice.core.Modefs;
import nxm.ice.lib.CoreCommon.CxFloat;
import nxm.ice.lib.CoreComponent.*;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Native;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreComponentTest {

	@Test void streamBitOrderAndBusFlags() {
		Stream s = new Stream(4, 12, 16);
		// A new stream is empty, so rok is false.
		assertFalse(s.rok);
		s.wrBits(4, 0xA);
		s.wrBits(12, 0x123);
		s.wrBits(16, 0x1234);
		// 4+12+16 = 32 bits fill the 4-byte stream, so wok clears; reading bytes sets it again.
		assertFalse(s.wok);
		// First bit written is bit 0 of the first byte; 16-bit fields land little-endian.
		assertEquals(0x3A, s.rdBits(8));
		assertEquals(0x12, s.rdBits(8));
		assertEquals(0x34, s.rdBits(8));
		assertTrue(s.wok);
		s.wrBits(16, 0xBEEF);
		int[] got = new int[3];
		int reads = 0;
		// 24 bits are queued: two 12-bit reads, nothing read past.
		while (s.rok) got[reads++] = s.rdBits(12);
		assertArrayEquals(new int[] {0xF12, 0xBEE, 0}, got);
	}

	@Test void complexSamplesAreQ15Clipped() {
		Stream s = new Stream(32, 32, 64);
		CxFloat c = new CxFloat();
		c.setxy(0.5f, -0.25f);
		// x goes in the low half and y in the high half: 0.5 is 0x4000 and -0.25 is 0xE000.
		s.wrCFI(c);
		c.setxy(1.5f, -2f);
		// 1.5 clips to 0x7FFF and -2 clips to 0x8000.
		s.wrCFI(c);
		// The 64-bit word goes in low 32 bits first.
		s.wrX(0x0102030405060708L);
		assertEquals(0xE0004000, s.rdL());
		assertEquals(0x80007FFF, s.rdL());
		assertEquals(0x05060708, s.rdL());
		s.wrCFI(c);
		assertEquals(0x01020304, s.rdL());
		s.rdCIF(c);
		assertEquals(32767/32768f, c.x);
		assertEquals(-1f, c.y);
	}

	@Test void bufferMovesFileBytesInNativeMemory(@TempDir Path dir) {
		String name = dir.resolve("q.tmp").toString();
		Stream s = new Stream(16, 8, 8);
		for (int i = 0; i < 10; i++) s.wrBits(8, i+1);
		DataFile out = new DataFile(null, name, "1000", "SB", 2);
		out.open();
		// unload returns the 10 bytes it wrote and drains the stream.
		assertEquals(10, s.unload(out));
		out.close();
		assertFalse(s.rok);

		DataFile in = new DataFile(null, name, "1000", "SB", 1);
		in.open();
		Buffer b = new Buffer(6, 8, 8, true);
		// The native handle maps back to this very Buffer.
		assertSame(b, Buffer.ofHandle(b.handle));
		// load fills only the free space: 6 bytes of 10, after which wok is false.
		assertEquals(6, b.load(in));
		assertFalse(b.wok);
		b.take(4);
		assertEquals(4, b.load(in));
		assertEquals(0, b.load(in));
		// The native address sees the queue's own bytes: 5..10 moved to the start.
		byte[] a = new byte[6];
		Native.p2ja(b.head(), 0, a, 0, 6);
		assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10}, a);
		b.take(6);
		assertEquals(-1, b.load(in));
		in.close();
	}

	@Test void packetsCopyByDma() {
		Stream bi = new Stream(32, 8, 8);
		for (int i = 0; i < 24; i++) bi.wrBits(8, i);
		Buffer bo = new Buffer(8, 8, 8, false);
		Stream so = new Stream(8, 8, 8);
		// getX reads 8 bytes at an offset, little-endian, without consuming them.
		assertEquals(0x0f0e0d0c0b0a0908L, bi.getX(8));
		Dma dma = new Dma(14, 64);
		dma.setSwap(true);
		bo.wokLen(12);
		// 12 bytes never fit a buffer of 8, but 4 do.
		assertFalse(bo.wok);
		bo.wokLen(4);
		assertTrue(bo.wok);
		// Copies bytes 2 to 5. With swap on, each byte pair is exchanged, so 02 03 04 05 lands as
		// 03 02 05 04.
		dma.b2b(bi, 2, bo, 0, 4);
		dma.sync();
		// Nothing counts until wnxt commits the 4 bytes.
		assertEquals(0, bo.count());
		bo.wnxt(4);
		assertEquals(0x04050203L, bo.getX(0));
		dma.setSwap(false);
		dma.b2s(bi, 2, so, 0, 4);
		assertEquals(0x05040302, so.rdL());
		// rnxt moves the read point by 16, so offset 0 is now byte 16.
		bi.rnxt(16);
		assertEquals(0x1716151413121110L, bi.getX(0));
	}

	static Value text(String s) {
		return new Value(s.getBytes(), (byte)'S', (byte)'S', s.length());
	}

	@Test void valueReadsAndWritesInItsType() {
		assertEquals(5, text("QPSK").toList(Modefs.modList));
		// List lookup ignores case, and numeric text gives its own number.
		assertEquals(0, text("none").toList(Modefs.fecList));
		assertEquals(12, text("12").toList(Modefs.fecList));
		Data d = new Data((short[])new short[] {0, 9});
		new Value(d.buf, d.mode, d.type, d.size).fromD(-3.7);
		// -3.7 becomes the short -3, written little-endian as FD FF; the second element 9 is
		// untouched.
		assertArrayEquals(new byte[] {-3, -1, 9, 0}, d.buf);
		d = new Data(0f);
		new Value(d.buf, d.mode, d.type, d.size).fromL(7);
		assertEquals(7f, d.toF());
		d = new Data();
		d.setType((byte)'S');
		d.setSize(1);
		Value s = new Value(d.buf, d.mode, d.type, 1);
		s.setS("LONGER");
		// A shorter string replaces a longer one whole, with no trailing characters kept.
		s.setS("AB");
		assertEquals("AB", d.toString());
		// A number set into an S value reads back as that number.
		s.fromD(2.5);
		assertEquals(2.5, d.toD());
	}

	/** The frequency response at f cycles a sample of complex taps c (real parts at even indices). */
	static double gain(float[] c, double f) {
		double re = 0, im = 0;
		for (int n = 0; 2*n < c.length; n++) {
			double p = -2*Math.PI*f*n;
			re += c[2*n]*Math.cos(p) - c[2*n+1]*Math.sin(p);
			im += c[2*n]*Math.sin(p) + c[2*n+1]*Math.cos(p);
		}
		return Math.hypot(re, im);
	}

	@Test void kaiserLowpassMeetsItsBands() {
		float[] c = new float[2*101];
		Filters.genFirKais(1, 0.2, 0.0, 0.05, 80.0, c, 101);
		// Unity gain at DC and to within 1e-3 at 0.1 cycles, and below 1e-3 from 0.16 up.
		assertEquals(1.0, gain(c, 0), 1e-6);
		assertEquals(1.0, gain(c, 0.1), 1e-3);
		for (double f = 0.16; f <= 0.5; f += 0.01) assertTrue(gain(c, f) < 1e-3, "stopband " + f);
		for (int n = 0; n < 101; n++) {
			assertEquals(0, c[2*n+1], 0);
			// The taps are real and symmetric, with tap n equal to tap 100-n.
			assertEquals(c[2*n], c[200-2*n], 1e-7);
		}
		// With the centre moved to 0.25, the pass band is at 0.25 and DC is stopped.
		Filters.genFirKais(1, 0.2, 0.25, 0.05, 80.0, c, 101);
		assertEquals(1.0, gain(c, 0.25), 1e-6);
		assertTrue(gain(c, 0) < 1e-3);
	}

	@Test void polyphaseTablesInterpolateAcrossPhasePastOne() {
		// Filled as DUC fills them: phase k of tap j in column j+1.
		int nrpt = 32, ntap = 16;
		float[] c = new float[2*nrpt*ntap];
		Filters.genFirKais(1, 1.0/nrpt, 0.0, 0.05/nrpt, 90.0, c, nrpt*ntap);
		RomF2Di rft = new RomF2Di(5, 5, 8);
		for (int j = 0, i = 0; j < ntap; j++)
			for (int k = 0; k < nrpt; k++, i += 2) rft.set(k, j+1, c[i]*nrpt);
		CxTapBuf vd = new CxTapBuf(5, 1, 8, 0);
		vd.setLength(ntap);
		CxFloat x = new CxFloat(), t = new CxFloat();
		// 40 unit tone samples at 0.03 radians a sample; sample 39 is the newest.
		for (int n = 0; n < 40; n++) { CoreCommon.sincoscf(0.03f*n, x); vd.load(x); }
		// The output at phase p is the input at time 39 + p - 1 - (nrpt*ntap-1)/(2*nrpt).
		for (float p = 0.125f; p < 2; p += 0.25f) {
			float re = 0, im = 0;
			for (int j = 0; j < ntap; j++) {
				vd.getrN(p, j, t);
				re += rft.getrN(p, j)*t.x;
				im += rft.getrN(p, j)*t.y;
			}
			// (nrpt·ntap-1)/(2·nrpt) = 511/64 ≈ 7.98 samples of filter delay.
			CoreCommon.sincoscf(0.03f*(39 + p - 1 - (nrpt*ntap-1)/(2f*nrpt)), x);
			assertEquals(x.x, re, 2e-3, "phase " + p);
			assertEquals(x.y, im, 2e-3, "phase " + p);
		}
	}

	@Test void statBufWindowsTheLastValues() {
		StatBuf sb = new StatBuf(4);
		sb.setLength(5);
		for (float v : new float[] {3, 1, 4, 1, 5, 9, 2, 6}) sb.load(v);
		// The window holds 1, 5, 9, 2, 6; the middle is loaded 2 loads before the newest.
		assertEquals(1f, sb.getMin());
		assertEquals(9f, sb.getMax());
		assertEquals(9f, sb.getMid());
	}
}
