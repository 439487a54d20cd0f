/*
 * Sends random bits through an FEC encoder, corrupts the code bits in a set pattern and decodes
 * them with REC. roundTrip gets the code layout (input bits, code bits and puncture pattern a
 * step) from Modems.getFECLUT so it can walk the coded stream step by step. Errors go in as
 * flipped bits, or as weak w-bit soft values, before REC's output is compared with the input.
 */
package nxm.ice.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;
import java.util.Random;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.sys.lib.Args;
import org.junit.jupiter.api.Test;

/**
 * FEC encodes random bits, the code bits get errors below what the code corrects, and REC's
 * Viterbi path gives the input bits back, Viterbi.DEPTH-1 steps late.
 */
class ViterbiTest {
	/**
	 * 480 is a whole number of steps for every code tested, so N / ni covers all the bits.
	 */
	static final int N = 480;

	/**
	 * The code bits of every gap-th symbol are flipped by flip. With w > 1 the symbols go to REC as
	 * w-bit soft values: flipped bits weak (just across the middle), the others strong.
	 */
	static void roundTrip(String fec, String fmt, String mod, int w, int gap, int flip) {
		Core enc = Core.forName("FEC", new Args("ICE")), dec = Core.forName("REC", new Args("ICE"));
		enc.set("S:FEC", fec);
		dec.set("S:FEC", fec);
		dec.set("S:FMT", fmt);
		dec.set("S:MOD", mod);
		enc.open();
		dec.open();
		CoreComponent.Stream in = stream(), code = stream(), rx = stream(), out = stream();
		Random r = new Random(7);
		int[] bits = new int[N], pun = new int[8];
		for (int i = 0; i < N; i++) in.wrBits(1, bits[i] = r.nextInt(2));
		enc.process(in, code);
		int iom = Modems.getFECLUT(Modems.getFecID(fec), null, pun);
		// The packed word holds ni input bits a step in its low byte, nc code bits in the next
		// byte and the puncture period less one from bit 28 up.
		int ni = iom & 0xFF, nc = (iom >> 8) & 0xFF, np = (iom >> 28) + 1, half = 1 << (w - 1);
		for (int t = 0; t < N / ni; t++) {
			// pun[t % np] >> 3 is how many code bits this step drops. Every gap-th step has its
			// bits flipped by the mask flip.
			int n = nc - (pun[t % np] >> 3), e = (t % gap == gap - 1) ? flip : 0, sym = code.rdBits(n) ^ e, v = 0;
			for (int k = 0; k < n; k++) {
				int b = (sym >> k) & 1;
				// A flipped bit becomes half-1+b, which sits just either side of the middle, and
				// any other bit becomes 0 or 2·half-1. With w=4, half is 8, so weak values are 7
				// or 8 and strong ones 0 or 15; with w=1 every value is the bit itself, which
				// makes flips hard errors.
				v |= (((e >> k) & 1) == 1 ? half - 1 + b : b * (2 * half - 1)) << (k * w);
			}
			rx.wrBits(n * w, v);
		}
		dec.process(rx, out);
		// The last DEPTH-1 steps stay in the traceback, so only the earlier steps' bits are
		// compared.
		int[] got = new int[(N / ni - CoreComponent.Viterbi.DEPTH + 1) * ni];
		for (int i = 0; i < got.length; i++) got[i] = out.rdBits(1);
		assertArrayEquals(Arrays.copyOf(bits, got.length), got, fec + " " + fmt);
	}

	static CoreComponent.Stream stream() {
		return new CoreComponent.Stream(4096, 1, 32);
	}

	@Test
	void hardBitsDecodeThroughErrors() {
		roundTrip("V27P12", "VHard", "QPSK", 1, 12, 1);
		roundTrip("V27P34", "VHard", "QPSK", 1, 40, 1);
		roundTrip("TCM", "VHard", "QPSK", 1, 30, 4);
	}

	/**
	 * Weak wrong values denser than hard decisions get through: 4-bit soft (QPSK) and 3-bit soft
	 * (1024QAM, more than 8 bits a symbol).
	 */
	@Test
	void softValuesDecodeThroughWeakErrors() {
		roundTrip("V27P12", "VSoft", "QPSK", 4, 3, 3);
		roundTrip("V27P34", "VSoft", "1024QAM", 3, 5, 1);
	}
}
