/*
 * Maps a stream of data bits onto complex output samples through a symbol lookup table, for
 * several modulation types. open sets the samples-per-symbol counters, fills the table through
 * Modems.getSymbolMap, and builds a repeating sequence of sync, sweep and scrambling words with
 * genSeq. process then walks that sequence once per symbol and combines each entry with input
 * bits, or a generated ramp, to index the table. Parameters must be set before open, since open
 * derives all working state from them. The JVM variant runs this Java core; the CPU, VHS and ICE
 * variants declare a native alloc instead.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class FMC extends CoreFactory {
	
	// implementation choices
	public static final int FLOW = 1;

	// io parameter defs
	public static final int IFMT = 2;
	public static final int IBW = 32;
	public static final int OBW = 32;
	public static final int OSEQ = 11;
	public static final int NSEQ = 2048;
	public static final int OLUT = 10;
	public static final int NLUT = 1024;

	public static final int SELFPACE = 4;

	public static class JVM extends CORE {
		public JVM() {
			super.setFlow(FMC.FLOW);
		}
	}

	public static class CPU extends CoreNative {
		public CPU() {
			super.setFlow(FMC.FLOW);
		}
		public native long alloc();
	}

	public static class VHS extends CoreNative {
		public VHS() {
			super.setFlow(FMC.FLOW);
		}
		public native long alloc();
	}

	public static class ICE extends CoreNative {
		public ICE() {
			super.setFlow(FMC.FLOW);
		}
		public native long alloc();
	}
	
	public static class CORE extends Core implements Modefs {
	
		public int rfp;
		public int mod;
		public int map;
		public int fec;
		public int scr;
		public double midx;
		public double fS;
		public double fSym;
		public double tOff;
		public int frame;

		// local
		double ps;
		/**
		 * Input bits per symbol: 0 means generator mode, OBW (32) means raw bypass.
		 */
		int bpw;
		/**
		 * iper is the sample index within a symbol period, nper the samples per symbol, and mper
		 * the last iper value before it wraps.
		 */
		int iper, nper, mper;
		int flgs, pr;
		int princ, mlut;
		float[] xlut, ylut;
		int din, dinc, scrvec;
		int[] seq;
		int iseq, mseq;
		int di, db;

		@Override
		public int init() {
			mod = 0;
			midx = 1.0;
			fS = -1.0;
			tOff = 0.0;
			bpw = -1;
			nper = 1;
			mper = 0;
			iseq = 0;
			scr = -1;
			map = MAP_BRGC;
			frame = 0x780;
			return 0;
		}
		
		// custom set
		public void setFrame(int len) {
			frame = len;
		}

		// set parameter
		public int set(String key, CoreComponent.Value value) {
			if (isMatch(key, "S:SHAPE"))
				mod = value.toList(modList);
			else if (isMatch(key, "D:MIDX"))
				midx = value.toD();
			else if (isMatch(key, "S:RFP"))
				rfp = value.toList(rfpList);
			else if (isMatch(key, "S:MOD"))
				mod = value.toList(modList);
			else if (isMatch(key, "S:MAP"))
				map = value.toList(mapList);
			else if (isMatch(key, "S:FEC"))
				fec = value.toList(fecList);
			else if (isMatch(key, "S:SCR"))
				scr = value.toList(scrList);
			else if (isMatch(key, "L:FRAME"))
				frame = value.toL();
			else if (isMatch(key, "L:BPW"))
				bpw = value.toL();
			else if (isMatch(key, "D:FS"))
				fS = value.toD();
			else if (isMatch(key, "D:FSYM"))
				fSym = value.toD();
			else
				return super.set(key, value);
			return 0;
		}

		// get parameter
		public int get(String key, CoreComponent.Value value) {
			if (isMatch(key, "D:FS"))
				value.fromD(fS);
			else if (isMatch(key, "D:FSYM"))
				value.fromD(fSym);
			else
				return super.get(key, value);
			return 0;
		}
		
		/**
		 * Fills seq with one control word per symbol and leaves mseq at the last index used. Bit
		 * 15 forces the data to zero so the word's low bits alone pick the symbol, and bit 14
		 * increments the generator step. For RFP_ICE the frame starts with frameSync cut into
		 * olut-bit pieces: with olut=2 that is 16 sync words, so mseq becomes frame+16, capped at
		 * NSEQ.
		 */
		public void genSeq(int olut) {
			int i = 0, seed = 0x1e240, lrs = ~seed;
			int mask = (1 << olut) - 1;
			mseq = NSEQ - 3;
			if (rfp == RFP_ICE) {
				for (int j = 0; j <= OBW - olut; j += olut)
					seq[i++] = 0x8000 | (frameSync >> j & mask);
				seq[i - 1] |= 0x4000;
				mseq = frame + i;
				if (mseq > NSEQ) {
					System.out.printf("Total RFP frame data=%d + sync=%d > max seq=%d\n", frame, i, NSEQ);
					mseq = NSEQ;
				}
			}
			if (mod == MT_CW) {
				scr = SCR_NONE;
				if (midx > 0.0) {
					// Sweep length in symbols, e.g. nper=1, fSym=65536000 and midx=1000 give 1000
					// words.
					mseq = d2i(nper * fSym / midx / 65536.0);
					if (mseq <= 0) {
						System.out.printf("Unable to perform CW sweep parameters\n", mseq);
						mseq = 1;
					}
					if (mseq > NSEQ) {
						System.out.printf("Unable to perform CW sweep parameters\n", mseq);
						mseq = NSEQ;
					}
					seq[i++] = 0x4000;  // CW sweep
				}
				else {
					mseq = 16;
					seq[i++] = 0;  // CW fixed frequency
				}
			}
			// The remaining words carry the scrambler. With SCR_LRS the register steps OSEQ-3
			// times per word and its low OLUT bits are kept; otherwise zero leaves the data
			// unchanged.
			for (; i < mseq; i++) {
				if (scr != SCR_LRS)
					lrs = 0;  // no randomization
				else
					for (int j = 0; j < OSEQ - 3; j++)
						lrs = lrs << 1 | 1 ^ getBits(lrs, 0, 0) ^ getBits(lrs, 1, 1) ^ getBits(lrs, 5, 5) ^ getBits(lrs, 25, 25);
				seq[i] = lrs & ~(~0 << OLUT);
			}
			// process wraps iseq to 0 after reaching mseq, so mseq must hold the last valid index,
			// not the count.
			mseq--;  // wrap index
		}

		/**
		 * Expands the first nn table entries into 16 copies, copy i rotated by phase i/16 and
		 * stored at offset i*16, so process can select a rotation through the index bits above the
		 * low four. The copies only stay apart when nn is at most 16.
		 */
		public void genRotates(int nn) {
			int ii = 16;
			for (int i = 0; i < ii; i++) {
				float p = i2f(i) / ii, bx = coscf(p), by = sincf(p);
				for (int n = 0; n < nn; n++) {
					float ax = xlut[n], ay = ylut[n];
					xlut[(i << 4) + n] = ax * bx - ay * by;
					ylut[(i << 4) + n] = ax * by + ay * bx;
				}
			}
		}
		
		// public query methods
		public double getFilterWidth() {
			double fw = 1.0;
			if (mod == MT_FSK)
				fw = 2.0 * midx / nper;
			if (mod == MT_4FSK)
				fw = 4.0 * midx / nper;
			if (mod == MT_OQPSK)
				fw /= 2.0;
			return fw;
		}
		public double getFeedRate() {
			// Output sample rate: symbol rate times samples per symbol.
			return fSym * nper;
		}
		public int getDefaultTaps() {
			boolean oqpsk = mod == MT_OQPSK;
			boolean fsk = mod == MT_FSK || mod == MT_4FSK;
			return (oqpsk ? 7 : fsk ? 21 : mod >= MT_512QAM ? 11 : 7);
		}
		public boolean isGenerator() {
			return bpw == 0;
		}

		// open
		public int open() {
			boolean oqpsk = mod == MT_OQPSK;
			boolean fsk = mod == MT_FSK || mod == MT_4FSK;
			// A new symbol starts at iper 0 and at nper, so mper=2*nper-1 gives one symbol per
			// nper samples; e.g. midx=1.0 gives nper=2, mper=3.
			if (mod == MT_FSK) {
				nper = (int)(midx * 2);
				mper = nper * 2 - 1;
			}
			if (mod == MT_4FSK) {
				nper = (int)(midx * 6);
				mper = nper * 2 - 1;
			}
			// With mper=1, iper only toggles between 0 and 1, so a symbol starts every second
			// sample.
			if (oqpsk) {
				nper = 2;
				mper = 1;
			}
			xlut = new float[NLUT];
			ylut = new float[NLUT];
			int olut = Modems.getSymbolMap(mod, map, 1.0, midx, nper, xlut, ylut);
			int nlut = 1 << olut;
			mlut = nlut - 1;
			// A negative bpw, the init default, reads one table symbol's worth of input bits per
			// symbol.
			if (bpw < 0)
				bpw = olut;
			// Scrambling is on by default only when no FEC is selected.
			if (scr < 0)
				scr = fec == FEC_NONE ? SCR_LRS : SCR_NONE;
			seq = new int[NSEQ];
			genSeq(olut);
			scrvec = 0;
			pr = 0;
			ps = 0.0;
			di = iper = flgs = 0;
			// Flag bits: 0 generator with no input read, 1 bypass, 2 FSK, 3 OQPSK.
			flgs = setBit(flgs, 0, bpw == 0);
			flgs = setBit(flgs, 1, bpw == OBW);
			flgs = setBit(flgs, 2, fsk);
			flgs = setBit(flgs, 3, oqpsk);
			// The generator's data is a ramp: din grows by 21845>>6 = 341 each symbol.
			dinc = getBit(flgs, 0) ? 21845 : 0;
			// Per-sample step through the 16 rotated table copies.
			princ = mod == MT_1P4QPSK ? 2 : mod == MT_3P4QPSK ? 6 : 0;
			if (princ != 0)
				genRotates(nlut);
			return 0;
		}

		// process
		public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
			CoreCommon.CxFloat cm = CoreCommon.CxFloat.stk(), cb = CoreCommon.CxFloat.stk();
			
			boolean gen = getBit(flgs, 0), byp = getBit(flgs, 1), fsk = getBit(flgs, 2), oqp = getBit(flgs, 3), sos;
			int lper;
			while ((gen || si.rok) && so.wok) {
				sos = iper == 0 || iper == nper;
				lper = iper;
				iper = iper == mper ? 0 : iper + 1;
				if (sos) {
					scrvec = seq[iseq];
					iseq = iseq == mseq ? 0 : iseq + 1;
					if (getBit(scrvec, 15))
						di = 0;
					else if (gen)
						di = din;
					else
						di = si.rdBits(bpw);
					// In sweep mode dinc starts at 0 and grows once per bit-14 word.
					din += dinc >> 6;
					if (getBit(scrvec, 14))
						dinc++;
				}
				// The sequence word XORs the data and is masked to a table index.
				int dix = (di ^ scrvec) & mlut;
				// For OQPSK each sample changes one of the two low bits. The symbol-start sample
				// takes the new bit 0 with the held bit 1, and the next takes the new bit 1 with
				// the held bit 0, which staggers the two rails by half a symbol.
				int diy = sos ? db & 0x2 | dix & 0x1 : dix & 0x2 | db & 0x1;
				// Other modes place the sample phase and the rotation step above the low four bits
				// to pick the table entry.
				db = oqp ? diy : dix | lper << 4 | pr << 4;
				pr = pr + princ & 0xf;
				cm.x = xlut[db];
				cm.y = ylut[db];
				cb.x = L2Fx(di);
				cb.y = L2Fy(di);
				// Bypass writes di itself, split by L2Fx and L2Fy, instead of the table point.
				so.wrCFI(byp ? cb : cm);
			}
			return 0;
		}
		
		// close
		public int close() {
			return 0;
		}
	};
}
