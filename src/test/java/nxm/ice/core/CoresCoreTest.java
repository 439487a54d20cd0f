/*
 * Builds each core by name, sets its keys, opens it and pushes bytes through CoreComponent
 * Streams, then checks what comes out: tone amplitude and step, symbol-map points, noise
 * statistics, convolutional code bits or key values. The path is always core() to set keys and
 * then open, in() to queue input bytes, run() to call process once into a 64K output stream, and
 * samples() to drain complex values while rok holds. Every key is set before open() is called.
 * Many checks derive their expected counts from a trailing 15 symbols or bits that stay queued.
 */
package nxm.ice.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreCommon.CxFloat;
import nxm.ice.lib.CoreComponent.RomF2Di;
import nxm.ice.lib.CoreComponent.Stream;
import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;
import org.junit.jupiter.api.Test;

/** Each core's JVM model as the core primitive joins it: made by name, keys set, data in Streams. */
class CoresCoreTest {

	/** The core made by name (/CORE defaults to JVM), keys set as a primitive sets them, opened. */
	static Core core(String name, Object... keys) {
		Core c = Core.forName(name, new Args("ICE"));
		// Keys come as name/value pairs; an odd count fails on keys[i+1].
		for (int i = 0; i < keys.length; i += 2) {
			String k = (String)keys[i];
			// The value's runtime type picks the set overload: String, then Integer as int, and
			// anything else is cast to Double, so a Long or Float value throws ClassCastException.
			if (keys[i+1] instanceof String) c.set(k, (String)keys[i+1]);
			else if (keys[i+1] instanceof Integer) c.set(k, (int)(Integer)keys[i+1]);
			else c.set(k, (double)(Double)keys[i+1]);
		}
		// open() runs only after every key is set.
		c.open();
		return c;
	}

	/** A stream read by the core ibw bits at a time, holding the bytes b. */
	static Stream in(int ibw, byte[] b) {
		Stream s = new Stream(b.length, ibw, 8);
		for (byte x : b) s.wrBits(8, x);
		return s;
	}

	/** The complex samples a core wrote. */
	static List<CxFloat> samples(Stream so) {
		List<CxFloat> l = new ArrayList<>();
		// Drains every queued complex sample; rdCIF turns each Q15 pair back into floats.
		while (so.rok) { CxFloat c = new CxFloat(); so.rdCIF(c); l.add(c); }
		return l;
	}

	/**
	 * Packs n complex samples of amplitude amp and phase freq*i through pol2recf as 32-bit CI
	 * words, then reads them back as 4n bytes in written order. The tests treat freq as cycles per
	 * sample.
	 */
	static byte[] ci(int n, double amp, double freq) {
		Stream s = new Stream(4*n, 8, 32);
		CxFloat c = new CxFloat();
		// wrCFI clips each part to Q15, so amplitudes near 1 saturate.
		for (int i = 0; i < n; i++) { CoreCommon.pol2recf((float)amp, (float)(freq*i), c); s.wrCFI(c); }
		byte[] b = new byte[4*n];
		for (int i = 0; i < b.length; i++) b[i] = (byte)s.rdBits(8);
		return b;
	}

	/** Checks a tone of amplitude amp stepping freq cycles a sample over samples from..to. */
	static void assertTone(List<CxFloat> l, int from, int to, double amp, double freq, double tol) {
		// Starts one past from, because each step compares a sample with the one before it; from
		// must be at least 1.
		for (int i = from; i < to; i++) {
			CxFloat a = l.get(i-1), b = l.get(i);
			assertEquals(amp, Math.hypot(b.x, b.y), amp*tol, "amplitude at " + i);
			// The angle of b times conj(a), in cycles. It is unambiguous only within ±0.5 cycle: a
			// freq of 0.05 gives 0.1π radians, which divided by 2π is 0.05.
			double step = Math.atan2(a.x*b.y - a.y*b.x, a.x*b.x + a.y*b.y) / (2*Math.PI);
			// The frequency tolerance is fixed at 2e-4, whatever tol is.
			assertEquals(freq, step, 2e-4, "frequency at " + i);
		}
	}

	@Test void lrsAddsNoiseAtGain() {
		List<CxFloat> l = samples(run(core("LRS", "L:GAIN", -24), in(32, ci(4000, 0.5, 0)), 32));
		// -24 dB at 6 dB per bit gives scl = 2^-4 = 0.0625. Only the real part is checked, against
		// the constant 0.5 input.
		double scl = Math.pow(2, -24/6.0), max = 0, sq = 0;
		for (CxFloat c : l) { max = Math.max(max, Math.abs(c.x - 0.5)); sq += (c.x-0.5)*(c.x-0.5); }
		assertEquals(4000, l.size());
		assertTrue(max <= scl && max > 0.9*scl, "peak " + max);
		assertEquals(scl/Math.sqrt(3), Math.sqrt(sq/l.size()), 0.05*scl);
	}

	static Stream run(Core c, Stream si, int obw) {
		// One process call must fit its whole output in 1<<16; the read width of 32 matches rdCIF.
		Stream so = new Stream(1 << 16, 32, obw);
		c.process(si, so);
		return so;
	}

	@Test void fmcMapsBitsOntoSymbolMap() {
		// 16 bytes are 128 bits, or 64 QPSK symbols of 2 bits.
		byte[] b = new byte[16];
		new Random(2).nextBytes(b);
		Core c = core("FMC", "S:MOD", "QPSK", "S:SCR", "NONE");
		List<CxFloat> l = samples(run(c, in(FMC.IBW, b), FMC.OBW));
		float[] x = new float[4], y = new float[4];
		Modems.getSymbolMap(Modefs.MT_QPSK, Modefs.MAP_BRGC, 1.0, 1.0, 1, x, y);
		// Symbols are read while a whole 32-bit bus word is left: the last 15 stay queued.
		assertEquals(64-15, l.size());
		for (int i = 0; i < l.size(); i++) {
			// Symbols take bit pairs from the low end of each byte: symbol 5 is bits 2 and 3 of
			// byte 1.
			int sym = (b[i/4] >> (2*(i%4))) & 3;
			// Points are compared through F2I, so equality holds on the integer form, not on raw
			// floats.
			assertEquals(CoreCommon.F2I(x[sym]), CoreCommon.F2I(l.get(i).x));
			assertEquals(CoreCommon.F2I(y[sym]), CoreCommon.F2I(l.get(i).y));
		}
	}

	@Test void awgPutsSymbolsOnToneAtRate() {
		// All-zero data is one QPSK point (0.707 from the origin) held, so the output is a tone.
		AWG.CORE c = (AWG.CORE)core("AWG", "S:MOD", "QPSK", "S:SCR", "NONE", "D:FS", 1e6,
			"D:FSYM", 250e3, "D:FREQ", 50e3, "D:GAIN", 0.0);
		// 100 zero bytes are 800 bits, or 400 QPSK symbols; FS/FSYM gives 4 samples a symbol and
		// FREQ/FS gives 0.05 cycles a sample.
		List<CxFloat> l = samples(run(c, in(AWG.IBW, new byte[100]), AWG.OBW));
		// Four samples a symbol, while a 32-bit word is left of the 400 symbols.
		assertEquals(4*(400-15), l.size(), 2);
		// A QPSK gain is 3 dB under D:GAIN.
		assertTone(l, 40, l.size(), 0.707*Math.pow(2, -3/6.0), 0.05, 0.02);
		assertGuardTap(c.rft, c.ntap, c.nrpt);
		// A presync frame longer than the sequence table is cut to the table.
		c = (AWG.CORE)core("AWG", "S:MOD", "QPSK", "S:RFP", "ICE", "L:FRAME", 4000);
		assertEquals(AWG.NSEQ-1, c.mseq);
	}

	/** The guard tap, 2a-b of the last tap's last two phases a and b, is one column past that tap. */
	static void assertGuardTap(RomF2Di rft, int ntap, int nrpt) {
		// getrN takes a fractional phase and a column. The last two phases of column ntap fix the
		// straight line that the guard at phase 0 of column ntap+1 must continue. The tolerance
		// scales with |a|.
		float a = rft.getrN((nrpt-1f)/nrpt, ntap), b = rft.getrN((nrpt-2f)/nrpt, ntap);
		assertEquals(2*a-b, rft.getrN(0f, ntap+1), 1e-3*Math.abs(a));
	}

	@Test void ducPutsInputOnToneAtRate() {
		DUC.CORE c = (DUC.CORE)core("DUC", "D:FS", 1e6, "D:FSYM", 250e3, "D:FREQ", -1e5, "D:GAIN", -6.0);
		// 100 constant samples at 4 outputs a symbol give about 400 samples. -1e5/1e6 is -0.1
		// cycles, and -6 dB halves 0.5 to 0.25.
		List<CxFloat> l = samples(run(c, in(DUC.IBW, ci(100, 0.5, 0)), DUC.OBW));
		assertEquals(400, l.size(), 2);
		assertTone(l, 100, l.size(), 0.25, -0.1, 0.005);
		assertGuardTap(c.rft, c.ntap, c.nrpt);
	}

	@Test void wbrResamplesByRatio() {
		Core c = core("WBR", "D:RATIO", 2.0);
		// Ratio 2 doubles 400 samples to about 800 and halves the tone step from 0.05 to 0.025.
		List<CxFloat> l = samples(run(c, in(WBR.BW, ci(400, 0.5, 0.05)), WBR.BW));
		assertEquals(800, l.size(), 4);
		assertTone(l, 150, l.size(), 0.5, 0.025, 0.002);
		// Decimating by 2 reads two inputs a step: half the samples, the in-band tone kept.
		l = samples(run(core("WBR", "D:RATIO", 0.5), in(WBR.BW, ci(800, 0.5, 0.05)), WBR.BW));
		assertEquals(400, l.size(), 4);
		// Decimating by 2 doubles the step from 0.05 to 0.1.
		assertTone(l, 150, l.size(), 0.5, 0.1, 0.002);
		// From 1/8 down no taps are left.
		assertThrows(MidasException.class, () -> core("WBR", "D:RATIO", 0.125));
	}

	@Test void mfppReportsPeakBins() {
		Core c = core("MFPP", "L:FRAME", 64, "L:WIDTH", 8, "L:NTOP", 4);
		Stream si = new Stream(256, 32, 32);
		// One 64-value frame with bins 20, 21 and 22 at 10 and the rest at 1, so the peak sum is
		// 30 over bins 20 to 23.
		for (int k = 0; k < 64; k++) si.wrF(k >= 20 && k < 23 ? 10f : 1f);
		Stream so = run(c, si, 32);
		// A second call with the input already drained; after both calls the output holds exactly
		// one 64-value frame and an 8-value table, as the final rok check asserts.
		c.process(si, so);
		// The frame itself passes through first and is skipped.
		for (int k = 0; k < 64; k++) so.rdF();
		// Record 0 gives the records used (2), record 1 the peak's sum and its bins end<<16|start.
		float[] want = {0, 2, 30, 23 << 16 | 20, 0, 0, 0, 0};
		// Odd entries are scaled back by 65536, so a packed end<<16|start travels as its float
		// fraction: 23<<16|20 reads as about 23.0003.
		for (int k = 0; k < 8; k++) assertEquals(want[k], so.rdF() * (k % 2 == 1 ? 65536 : 1), 1e-3);
		assertFalse(so.rok);
	}

	@Test void fecEncodesV27AndRecDecodesIt() {
		// 32 bytes are 256 bits; rate 1/2 makes 512 code bits, or 64 bytes.
		byte[] b = new byte[32], e = new byte[64];
		new Random(3).nextBytes(b);
		Stream so = new Stream(64, 8, 2);
		core("FEC", "S:FEC", "V27P12").process(in(1, b), so);
		for (int i = 0; i < 64; i++) e[i] = (byte)so.rdBits(8);
		Stream coded = in(1, e);
		for (int i = 0, st = 0; i < 256; i++) {
			// A 7-bit shift register with the newest input bit at bit 0; input bits are taken low
			// bit first from each byte.
			st = (st << 1 | (b[i/8] >> (i%8)) & 1) & 0x7F;
			// Each input bit yields a pair: first the parity of st & V27PB, then the parity of st
			// & V27PA.
			assertEquals(Integer.bitCount(st & Modefs.V27PB) & 1, coded.rdBits(1), "B bit " + i);
			assertEquals(Integer.bitCount(st & Modefs.V27PA) & 1, coded.rdBits(1), "A bit " + i);
		}
		Stream dec = new Stream(64, 1, 1);
		core("REC", "S:FEC", "V27P12", "S:FMT", "Hard").process(in(REC.BW, e), dec);
		int n = 0;
		for (; dec.rok; n++) assertEquals((b[n/8] >> (n%8)) & 1, dec.rdBits(1), "bit " + n);
		// Two coded bits are read while a 32-bit bus word is left.
		assertEquals(256-15, n);
		// Without FEC or descrambler, words pass whole even with a soft format.
		Stream raw = new Stream(32, 32, 32);
		// The 32 input bytes come back byte for byte in order.
		core("REC", "S:FEC", "NONE", "S:FMT", "Soft").process(in(REC.BW, b), raw);
		for (byte x : b) assertEquals(x & 0xFF, raw.rdBits(8));
	}

	/** REC's descrambler undoes FEC's V35 scrambler, its register fed the bit at the same place. */
	@Test void recDescramblesWhatFecScrambles() {
		byte[] b = new byte[32], e = new byte[64];
		new Random(5).nextBytes(b);
		Stream so = new Stream(64, 8, 2), dec = new Stream(64, 1, 1);
		core("FEC", "S:FEC", "V27P12", "S:SCR", "V35").process(in(1, b), so);
		for (int i = 0; i < 64; i++) e[i] = (byte)so.rdBits(8);
		core("REC", "S:FEC", "V27P12", "S:SCR", "V35", "S:FMT", "Hard").process(in(REC.BW, e), dec);
		// Only the bits that come out are checked; how many come out is not asserted here.
		for (int n = 0; dec.rok; n++) assertEquals((b[n/8] >> (n%8)) & 1, dec.rdBits(1), "bit " + n);
	}

	@Test void modGivesAwgOfFecCodedData() {
		Object[] keys = {"S:MOD", "QPSK", "S:FEC", "V27P12", "D:FS", 1e6, "D:FSYM", 250e3, "D:FREQ", 5e4};
		byte[] b = new byte[64];
		new Random(4).nextBytes(b);
		// MOD takes raw bits and must equal FEC followed by AWG with the same keys, with exact
		// float equality.
		List<CxFloat> mod = samples(run(core("MOD", keys), in(1, b), MOD.OBW));
		// FEC writes 2-bit code pairs, which are read back as 32-bit words for AWG.
		Stream sa = new Stream(1 << 12, 32, 2);
		core("FEC", "S:FEC", "V27P12").process(in(1, b), sa);
		List<CxFloat> awg = samples(run(core("AWG", keys), sa, AWG.OBW));
		assertEquals(awg.size(), mod.size());
		for (int i = 0; i < awg.size(); i++) {
			assertEquals(awg.get(i).x, mod.get(i).x);
			assertEquals(awg.get(i).y, mod.get(i).y);
		}
	}

	@Test void coreKeys() {
		Core awg = core("AWG", "D:FS", 1e6, "D:FREQ", 2e5, "S:MOD", "8PSK");
		assertEquals(2e5, awg.getD("D:FREQ"), 1e-6);
		// getS gives a number as text that parses back to the same value.
		assertEquals(1e6, Double.parseDouble(awg.getS("D:FS")));
		assertEquals("AWG", awg.getS("NAME"));
		Data d = new Data();
		d.setType((byte)'D');
		d.setSize(2);
		// Two doubles fill the D-type Data of size 2, and the call returns their 16 bytes; the
		// second double sits little-endian at byte 8.
		assertEquals(16, awg.getList("(D:FS,D:FREQ)", d));
		assertEquals(1e6, d.toD());
		assertEquals(2e5, ByteBuffer.wrap(d.buf).order(ByteOrder.LITTLE_ENDIAN).getDouble(8), 1e-6);

		Core lrs = Core.forName("LRS", new Args("ICE", "/CORE=JVM"));
		// A nested table sets its keys as parent_child; NAME keys are taken and ignored.
		assertEquals(1, lrs.setKeyFile("{L:GAIN=-30,NAME={ID=7}}", false));
		assertEquals(-30, lrs.getL("L:GAIN"));
		// A numeric key set from text is parsed, so getF reads -12.
		lrs.set("L:GAIN", "-12");
		assertEquals(-12.0f, lrs.getF("L:GAIN"));
		// An unknown nested key fails, and the message names it joined as parent_child.
		MidasException e = assertThrows(MidasException.class,
			() -> lrs.setKeyFile("{FILT={TAPS=5}}", false));
		assertTrue(e.getMessage().contains("key=FILT_TAPS"), e.getMessage());
		// Reading a key the core does not have throws as well.
		assertThrows(MidasException.class, () -> lrs.getL("L:NTAP"));
		e = assertThrows(MidasException.class, () -> core("FMC", "S:MOD", "QPSX"));
		assertTrue(e.getMessage().contains("value=QPSX in list=CW,FSK"), e.getMessage());

		Core fec = core("FEC", "S:FEC", "V27P34", "S:SCR", "V35");
		// The S:FEC name sets the number L:ALG, and S:SCR sets L:SCR in the same way.
		assertEquals(13, fec.getL("L:ALG"));
		assertEquals(2, fec.getL("L:SCR"));
		// An integer set on S:FEC passes straight through as L:ALG.
		fec.set("S:FEC", 12);
		assertEquals(12, fec.getL("L:ALG"));
		Core mfpp = core("MFPP", "F:THRESH", 4.0, "L:WIDTH", 6);
		assertEquals(6, mfpp.getL("L:WIDTH"));
	}
}
