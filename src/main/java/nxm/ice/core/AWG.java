/*
 * Builds a generator for a modulated complex waveform. It has a Java model, CORE, which JVM uses,
 * and native-backed models that set the same flow mode. CORE takes its settings through keyed set
 * calls, and open turns them into a symbol table, a sync and scramble sequence, a polyphase filter
 * table and flag bits. process loads one scrambled symbol each time the fractional symbol phase
 * wraps, filters the tap buffer at that phase, mixes the result with a carrier and scales it, and
 * writes NP samples per pass. process reads fields that open allocates, so open runs after the
 * last set and before process. Mapper fills constellation tables for a shape code.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class AWG extends CoreFactory
{
	public static final int FLOW	  = 1;		// data flow mode passed to setFlow
	public static final int SELFPACE  = 4;

	public static final int NP	  = 2;		// number of parallel output lanes
	public static final int IFMT	  = 2;
	public static final int IBW	  = 32;		// input max bit width
	public static final int OBW	  = 64;		// output bit width
	public static final int OSEQ	  = 11;		// scramble sequence lut buffer size power of 2
	/**
	 * 2048 words, the longest frame genSeq may build; mseq is clamped to it.
	 */
	public static final int NSEQ	  = (1<<OSEQ);
	public static final int OLUT	  = 10;		// symbol shape lut buffer size power of 2
	public static final int NLUT	  = (1<<OLUT);
	public static final int OFILT	  = 7;		// fir buffer size power of 2
	/**
	 * 128 filter phases: open sets nrpt to this, and genFilt spreads its prototype taps over that
	 * many phase rows.
	 */
	public static final int NFILT	  = (1<<OFILT);
	public static final int OTAP	  = 5;		// number of parallel taps buffer size power of 2
	/**
	 * 32, the cap open puts on ntap; the multiple-of-PTAP trim then lowers a count of 32 to 31.
	 */
	public static final int RTAP	  = (1<<OTAP);
	public static final int PTAP	  = 8;		// filter taps per parallel cycle
	public static final int FPS	  = 15;		// fractional phase bits for 2^FPS phase slots
	/**
	 * open warns when fS/2 exceeds MAXCR/cper; with cper=3 that allows fS up to about 166.7e6.
	 */
	public static final int MAXCR	  = 250000000;	// max carrier rate

// JVM HW model ------------------------

	public static class JVM extends CORE
	{
		/**
		 * JVM runs the Java CORE model directly and only fixes the flow mode.
		 */
		public JVM () { setFlow(AWG.FLOW); }
	}  // JVM

// CPU HW model ------------------------

	public static class CPU extends CoreNative
	{
		/**
		 * CPU, VHS and ICE extend CoreNative instead of CORE and declare a native alloc returning
		 * a long.
		 */
		public CPU () { setFlow(AWG.FLOW); }
		public native long alloc ();
	}  // CPU

// VHS HW model ------------------------

	public static class VHS extends CoreNative
	{
		public VHS () { setFlow(AWG.FLOW); }
		public native long alloc ();
	}  // VHS

// ICE HW model ------------------------

	public static class ICE extends CoreNative
	{
		public ICE () { setFlow(AWG.FLOW); }
		public native long alloc ();
	}  // ICE

// VHS, CPU and JVM ----------------------

	public static class CORE extends Core implements Modefs
	{
	// variables public

		public int  rfp, mod, map, fec, scr;
		/**
		 * Sets nper for the FSK modes in open and their filter bandwidth in genFilt, and sets the
		 * CW sweep frame length in genSeq.
		 */
		public double midx;
		/**
		 * setFreq, setFsym and get scale by the current fS, so a frequency set before D:FS is
		 * converted with the old fS.
		 */
		public double fS, fSym;
		public double tOff;
		public int  frame;
		/**
		 * genFilt uses this as the filter bandwidth unless an FSK mode replaces it; OQPSK halves
		 * it.
		 */
		public double fbwf;

	// variables private

		double ps, dps;
		/**
		 * p is the carrier phase in cycles, kept in [0,1) by frac, and dp is the carrier step per
		 * sample; ps and dps play the same roles for the symbol clock, with dps applied once per
		 * pass of NP samples.
		 */
		double p,  dp;
		/**
		 * fscl stays negative until a gain is set; lfps is the symbol phase of the current pass,
		 * and dfps (dps/ovsr) is the phase offset of the second lane.
		 */
		float  fscl, lfps, dfps;
		/**
		 * bpw is the number of data bits read per symbol: 0 selects internal test data and IBW
		 * bypasses the table. iper counts loads within a period of mper+1 loads.
		 */
		int    bpw, iper, nper;
		int    mper, flgs;
		/**
		 * pr picks one of 16 rotated table blocks and advances by princ each load; mlut masks data
		 * to the table size.
		 */
		int    pr, princ, mlut;
		float[]       xlut, ylut;
		/**
		 * din is the generated test word, and each new word adds dinc>>6 to it.
		 */
		int    din, dinc;
		int    ntap, nrpt, mrpt;
		CoreComponent.CxTapBuf      vd;
		CoreComponent.RomF2Di       rft;
		/**
		 * iseq reads seq and wraps after index mseq; scrvec is the word in use.
		 */
		int    scrvec, seq[], iseq, mseq;
		/**
		 * imon counts passes up to mmon for the phase reset; db is the last table index, whose
		 * bits OQPSK reuses.
		 */
		int    di, db, imon, mmon;
		int    ovsr, cper;
		CoreCommon.CxFloat[]     vo;

//  ------------------------------------

		public int init ()
		{
			// Negative fS, fscl, ntap, bpw and scr mark unset values; open gives defaults to fscl,
			// ntap, bpw and scr, but not to fS.
			mod  = 0;
			midx = 1.0;
			fbwf = 1.0;
			fS   = -1.0;
			dp   = 0.0;
			dps  = 0.25;
			tOff = 0.0;
			fscl = -1.0f;
			ntap = -1;
			bpw  = -1;
			nper = 1;
			mper = 0;
			iseq = 0;
			scr  = -1;
			map  = MAP_BRGC;
			ovsr = 2;
			frame = 1920;
			return 0;
		}

// -----------------------------------

		public int findMoN (double dphase)
		{
			// Returns the smallest count from 2 upward for which dphase*count is within 1e-12 of a
			// whole number, so the phase repeats exactly after that many steps; dphase=0.3 gives
			// 10. The search stops below 2^20 and returns 0 if no count fits.
			int    MoN  = 0;
			double perr = 1e-12;
			for (int mon=2; mon < (1<<20); mon++)
			{
				double ph = dphase * mon;
				double err = fabs(ph - round(ph));
				if (err < perr) { MoN = mon; break; }
			}
			// 0 means no exact cycle found
			return MoN;
    		}  // findMoN

// -----------------------------------

		public void setDps ()
		{
			// d2e then e2d rounds dps to engine precision. oldps is kept because the cycle length
			// must come from the unrounded step.
			double oldps = this.dps;
			double odf = this.dps * this.fS / this.ovsr;	// for error message
			this.mmon  = 0;
			this.dps   = this.e2d(this.d2e(this.dps,0));	// round to engine precision
			this.fSym  = this.dps * this.fS / this.ovsr;
			if (this.fSym != odf)
			{
				this.mmon = findMoN(oldps);		// find MoN (perfect mon-cycle phase accumulation) from original dps
				if (this.mmon > 1)
				{
					double perr = frac(this.dps * this.mmon);	// stripped dps error
					if (perr > 0.5)	// dps stripped over, step up by 4 engine units
					{
						this.dps = this.e2d(this.d2e(this.dps,0)+4);
						perr = frac(this.dps * this.mmon);
						this.fSym = this.dps * this.fS / this.ovsr;
					}
					if (perr > 0.001 && this.fSym != odf)
   				    	System.out.printf ("AWG fS=%18.9f fSym=%18.9f fActual=%18.9f MoN=%d perr=%8.6f\n", this.fS, odf, this.fSym, this.mmon, perr);
					// fSym reports the requested rate again, even though dps stays at the rounded
					// value.
					this.fSym = oldps * this.fS / this.ovsr;
				}
				else
				{
				  System.out.printf ("AWG fS=%18.9f fSym=%18.9f fActual=%18.9f\n", this.fS, odf, this.fSym);
				}
			}
			// After this, imon in process cycles 0..mmon, so the symbol phase is forced to 0 every
			// MoN passes, at the point where the exact phase would be a whole number.
			this.mmon = (this.mmon == 0) ? 0 : (this.mmon-1);	// index limit
			this.dfps = this.d2f(this.dps/this.ovsr);
			this.putVars ("dps,dfps,mmon");
		}  // setDps

// -----------------------------------

		public void setFreq(double f)
		{
			// Example: f=5e6 with fS=100e6 gives dp=0.05 cycle per sample.
			this.dp = f / this.fS;
			this.putVars ("dp");
  		}  // setFreq - target baseband carrier

// -----------------------------------

		public void setFcny (double f)
		{
			// The carrier is already in cycles per sample, so fS is not read.
			this.dp = f;
			this.putVars ("dp");
  		}  // setFcny - normalized baseband carrier

// -----------------------------------

		public void setFsym (double f)
		{
			this.fSym = f;
			// With nper=1, fSym=10e6, ovsr=2 and fS=100e6, dps is 0.2. nper and fS are read here,
			// so open calls setFsym again once nper is fixed.
			this.dps = this.nper * this.fSym * this.ovsr / this.fS;
			this.setDps ();
  		}  // setFsym

// -----------------------------------

		public void setGain(double gain)
		{
			// adjust gain for coherent sine of equal power I^2+Q^2=1
			if (this.mod >= MT_FSK)
				gain -= 3.0;

			if (this.mod >= MT_OQPSK)
				gain -= 3.0;

			// 2^(gain/6) is close to 10^(gain/20). The -3 dB default gives about 0.707 for a mode
			// below MT_FSK, and 0.5 after the FSK adjustment, before the division by i2f(FPS).
			this.fscl = this.d2f(pow(2.0,gain/6.0)) / this.i2f(FPS);
			this.putVars ("fscl");
		}  // setGain

// -----------------------------------

		public void setFrame (int len)
		{
 			// Only stored; it takes effect when open calls genSeq.
 			this.frame = len;
		}  // setFrame

// -----------------------------------

		public int set (String key, CoreComponent.Value val)
		{
			// Matched keys return 0, and other keys pass to the parent's set. Some key pairs share
			// a handler: SHAPE and MOD, FREQ and COFF, FSYM and BAUD, D:GAIN and L:GAIN.
			if      (this.isMatch (key, "S:SHAPE"))	mod  = val.toList (modList);
			else if (this.isMatch (key, "D:MIDX")) 	midx = val.toD();
			else if (this.isMatch (key, "S:RFP"))  	rfp  = val.toList (rfpList);
			else if (this.isMatch (key, "S:MOD"))  	mod  = val.toList (modList);
			else if (this.isMatch (key, "S:MAP"))  	map  = val.toList (mapList);
			else if (this.isMatch (key, "S:FEC"))  	fec  = val.toList (fecList);
			else if (this.isMatch (key, "S:SCR"))  	scr  = val.toList (scrList);
			else if (this.isMatch (key, "L:FRAME")) frame = val.toL();
			else if (this.isMatch (key, "D:FS"))   	fS   = val.toD();
			else if (this.isMatch (key, "D:FREQ"))  setFreq (val.toD ());
			else if (this.isMatch (key, "D:COFF"))	setFreq (val.toD ());
			else if (this.isMatch (key, "D:FCNY"))	setFcny (val.toD ());
			else if (this.isMatch (key, "D:FSYM"))	setFsym (val.toD ());
			else if (this.isMatch (key, "D:BAUD"))	setFsym (val.toD ());
			else if (this.isMatch (key, "D:FBWF"))  fbwf = val.toD();
			else if (this.isMatch (key, "D:TOFF"))  tOff = val.toD();
			else if (this.isMatch (key, "L:NTAP"))  ntap = val.toL();
			else if (this.isMatch (key, "L:BPW"))  	bpw  = val.toL();
			else if (this.isMatch (key, "D:GAIN"))	setGain (val.toD());
			else if (this.isMatch (key, "L:GAIN"))	setGain (val.toD());
			else return super.set (key, val);
			return 0;
		}  // set

// -----------------------------------

		public int get (String key, CoreComponent.Value val)
		{
			     // FREQ reads back as dp*fS, so a carrier set through FCNY is reported in Hz using
			     // the current fS.
			     if (this.isMatch (key, "D:FS"))   val.fromD (this.fS);
			else if (this.isMatch (key, "D:FSYM")) val.fromD (this.fSym);
			else if (this.isMatch (key, "D:FREQ")) val.fromD (this.dp * this.fS);
			else return super.get (key, val);
			return 0;
		} // get

// -----------------------------------

		public void genSeq (int olut)
		{
			// Builds the frame as optional sync words, an optional CW tag word, then scramble
			// words, and leaves mseq as the last valid index. Without a CW setting or RFP_ICE the
			// frame is 2045 words.
			int n = 0, ngold = 123456, mask = (1<<olut)-1;
			this.mseq = 2045;

		// Frame presync

			if (this.rfp == RFP_ICE)
			{
				int i = 0;
				// Cuts frameSync into olut-bit slices from bit 0 while a whole slice fits in 32
				// bits: olut=2 gives 16 words and olut=4 gives 8. Bit 15 makes process zero the
				// data, so these symbols carry only the sync bits.
				while (i <= 32-olut)
				{
					this.seq[n++] = 0x8000 | ((frameSync>>i)&mask); i += olut;
				}
				this.seq[n-1] |= 0x4000;	// set sync tag bit on last word
				// The frame covers data plus sync words and is limited to NSEQ.
				this.mseq = this.frame + n;
				if (this.mseq > NSEQ)
				{
					System.out.printf ("Total RFP frame data=%d + sync=%d > max seq=%d\n", this.frame, n, NSEQ);
					this.mseq = NSEQ;
				}
			}

		// CW sweep: tag word at start of frame

			if (this.mod == MT_CW)
			{
				// CW frames are never scrambled.
				this.scr = SCR_NONE;
				if (this.midx > 0)
				{
						// fS*dps/ovsr equals nper*fSym, so the frame length is that rate divided
						// by midx and by 65536, clamped to 1..NSEQ.
						this.mseq = this.d2i(this.fS * this.dps / this.midx / this.ovsr /65536.0);
						if (this.mseq <= 0)
						{
							System.out.printf ("Unable to perform CW sweep parameters\n", this.mseq);
							this.mseq = 1;
						}
						if (this.mseq > NSEQ)
						{
							System.out.printf ("Unable to perform CW sweep parameters\n", this.mseq);
							this.mseq = NSEQ;
						}
						// Bit 14 makes process raise dinc once per frame, which steps up the ramp
						// rate of the generated data.
						this.seq[n++] = 0x4000;
				}
				else
				{
					// With midx at or below 0 the frame is a fixed 16 words with an untagged first
					// word.
					this.mseq = 16;
					this.seq[n++] = 0;
				}
			}

		// Fill rest of frame with scrambling sequence - for all modes

			ngold = ~ngold;
			for (int i=n; i < this.mseq; i++)
			{
				// For SCR_LRS, each word shifts the register eight times, feeding back 1 xor bits
				// 0, 1, 5 and 25; other modes store 0, so the XOR in process leaves data
				// unchanged. Only the low 10 bits are kept, so scramble words never carry tag bits
				// 14 or 15.
				if (this.scr == SCR_LRS)		// LRS 31-ple
					for (int k=0; k<8; k++)
						ngold = (ngold<<1 | (1 ^ getBits(ngold,0,0) ^ getBits(ngold,1,1) ^ getBits(ngold,5,5) ^ getBits(ngold,25,25)));
				else
					ngold = 0;

				this.seq[i] = ngold & 1023;
			}
			this.mseq--;		// index limit
		}  // genSeq

// -----------------------------------

		public void genFilt ()
		{
			// Designs one prototype of nrpt*ntap taps and splits it into nrpt phases of ntap taps;
			// scaling by nrpt makes up for the gain lost in the split. With ntap=7 the prototype
			// has 896 taps.
			int nt  = nrpt * ntap;
			double fw  = this.fbwf;
			float scl = nrpt * this.i2f(FPS);

			// With midx=1 and nper=2, FSK gets fw=1.
			if (this.mod == MT_FSK) fw = this.midx * 2/this.nper;
			if (this.mod == MT_4FSK) fw = this.midx * 4/this.nper;
			if (this.mod == MT_OQPSK)
				fw = fw/2;

			// Sized as complex pairs, but the loop steps i by 2, so only even entries are read.
			float[] ctap = new float[2*nt];
			Filters.genFirKais (1, fw/nrpt, 0.0, 0.05/nrpt, 90.0, ctap, nt);

			int joff = 1;
			int i = 0;
			// Prototype tap j*nrpt+k goes to phase k, column j+joff, so this code never writes
			// column 0.
			for (int j=0; j < ntap; j++)
				for (int k=0; k < nrpt; k++, i+=2)	// fill as complex
					this.rft.set(k,j+joff,ctap[i]*scl);
			// 2a-b extrapolates one step past the last two coefficients written, into the column
			// after the last tap's.
			this.rft.set (0, ntap+joff, (2*ctap[i-2] - ctap[i-4])*scl);  // Derivative
		}  // genFilt

// -----------------------------------

		public void genRotates (int nn)
		{
			// Makes 16 copies of the first nn entries, copy i rotated by i/16 cycle and stored
			// from index 16*i, so a rotation can be chosen through bits 4 and up of a table index.
			// Copy 0 rewrites the base unchanged; the base entries must fit in 16 slots so the
			// copies don't overlap them.
			int ii = 16;
			for (int i=0; i < ii; i++)
			{
				float p = this.i2f(i) / ii;
				float bx = this.coscf(p), by = this.sincf(p);
				for (int n=0; n < nn; n++)
				{
					float ax = this.xlut[n], ay = this.ylut[n];
					this.xlut[(i<<4) + n] = ax * bx - ay * by;
					this.ylut[(i<<4) + n] = ax * by + ay * bx;
				}
			}
		}  // genRotates

// -----------------------------------

		public int open  ()
		{
			// midx=1 gives nper=2 for FSK and 6 for 4FSK; mper=2*nper-1 splits the period into two
			// halves of nper loads. OQPSK uses two loads per symbol, and other modes keep their
			// current nper and mper.
			boolean fsk = this.mod == MT_FSK || this.mod == MT_4FSK;
			if (this.mod == MT_FSK)
				{ this.nper = (int)(this.midx*2);  this.mper = 2*this.nper-1; }
			if (this.mod == MT_4FSK)
				{ this.nper = (int)(this.midx*6);  this.mper = 2*this.nper-1; }
			if (this.mod == MT_OQPSK)
				{ this.nper = 2;  this.mper = 1; }

			this.xlut = new float[NLUT];
			this.ylut = new float[NLUT];

			int olut = Modems.getSymbolMap(this.mod,this.map,1.0,this.midx,this.nper,this.xlut,this.ylut);
			int nlut = 1<<olut;
			this.mlut = nlut - 1;

			if (this.bpw < 0)
				this.bpw = olut;		// maximum data input bits per symbol

			// ratio uses fSym before setFsym rounds it; OQPSK needs more than 2.1 output samples
			// per symbol.
			double ratio = this.fS/this.ovsr/this.fSym;

			// Recomputes dps now that nper is known, and sets mmon before the flags read it.
			this.setFsym (this.fSym);

			if (this.mod == MT_OQPSK && ratio < 2.1)
				System.out.printf ("AWG oqpsk output ratio=%f must be > 2.1\n", ratio);

			if (this.fscl < 0.0f)
				this.setGain (-3.0); // default to -3dB gain

			if (this.scr < 0)
				this.scr = this.fec == FEC_NONE ? SCR_LRS : SCR_NONE;

			this.seq = new int[NSEQ];
			this.genSeq (olut);
			this.scrvec = 0;

			// Defaults: 32 taps for mode codes at or below 0, 7 for OQPSK, 21 for FSK modes, 11
			// from MT_512QAM up, and 7 otherwise.
			if (this.ntap <= 0)		// number taps
				this.ntap = this.mod <= 0
						? RTAP : this.mod == MT_OQPSK
						? PTAP-1 : fsk
						? (PTAP<<1)+5 : this.mod >= MT_512QAM
						? 11 : PTAP-1;

			if (this.ntap > RTAP)
			{
				System.out.printf ("Warn ntap=%d limited to ntap=%d for this compile\n", this.ntap, RTAP);
				this.ntap = RTAP;
			}
			// Rounds up to whole PTAP groups: ntap=21 gives cper=3.
			this.cper = (this.ntap + PTAP - 1) / PTAP;
			if (this.fS/2 > MAXCR/this.cper)
				System.out.printf ("Number taps=%d at fS=%f too large for FPGA load NP=%d PTAP=%d RTAP=%d\n", this.ntap, this.fS, NP, PTAP, RTAP);
			int mtap = PTAP * this.cper;
			// A count that exactly fills its last group loses one tap, so 32 becomes 31 and 8
			// becomes 7.
			if (this.ntap == mtap)
			{
				this.ntap--;
				System.out.printf ("Trim taps from %d to %d for parallel algorithm\n", mtap, ntap);
			}

			this.nrpt = NFILT;
			this.mrpt = this.nrpt - 1;

			this.vd = new CoreComponent.CxTapBuf(OTAP, 1, PTAP, 0);
			this.vd.setLength (this.ntap);

			this.rft  = new CoreComponent.RomF2Di (OFILT, OTAP, PTAP);	// e.g 7 // 5 // 8
			this.genFilt ();

			this.pr  = 0;
			this.ps  = 0.0;
			this.p   = 0.0;
			this.di  = 0;
			// lfps=1 makes the first pass load a symbol, because the first fps of 0 is not above
			// it.
			this.lfps= 1.0f;
			this.iper= 0;
			this.imon= 1;

			this.flgs = 0;

			// Flag bits that process reads: 0 internal data, 1 raw data bypassing the table, 2
			// FSK, 3 OQPSK, 4 periodic phase reset.
			this.flgs = this.setBit (this.flgs, 0, this.bpw  == 0);
			this.flgs = this.setBit (this.flgs, 1, this.bpw  == IBW);
			this.flgs = this.setBit (this.flgs, 2, fsk);
			this.flgs = this.setBit (this.flgs, 3, this.mod  == MT_OQPSK);
			this.flgs = this.setBit (this.flgs, 4, this.mmon >  0);

			// 0x5555>>6 is 341, the amount the generated word grows per new word.
			this.dinc = this.getBit(this.flgs,0) ? 0x5555 : 0;	// generated test data increment

			// A step of 2 or 6 out of 16 turns each symbol by 45 or 135 degrees.
			this.princ = this.mod  == MT_1P4QPSK ? 2 : this.mod  == MT_3P4QPSK ? 6 : 0;
			if (this.princ != 0)
				this.genRotates (nlut);

			this.vo = new CoreCommon.CxFloat[NP];
			for (int i=0; i < NP; i++)
				this.vo[i] = new CoreCommon.CxFloat ();

			return 0;
		}  // open

// -----------------------------------

		public int process (CoreComponent.Stream si, CoreComponent.Stream so)
		{
			CoreCommon.CxFloat  cm  = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat  cb  = CoreCommon.CxFloat.stk();

			boolean gen = this.getBit(this.flgs,0);
			boolean byp = this.getBit(this.flgs,1);
			boolean fsk = this.getBit(this.flgs,2);
			boolean oqp = this.getBit(this.flgs,3);
			boolean mon = this.getBit(this.flgs,4);

			// Each pass yields NP samples; the loop runs while output has room and data is either
			// generated or readable.
			while ((gen || si.rok) && so.wok)
			{
				// fractional slot times over 1.0 ? Load symbol
				float fps  = this.d2f (ps);
				// fps is the phase before this step. With a known cycle, the phase is forced to 0
				// whenever imon is back at 0.
				this.ps    = mon && this.imon == 0 ? 0.0 : frac (this.ps + this.dps);
				this.imon  = this.imon == this.mmon ? 0 : this.imon+1;
				// A load marks a wrap. With dps=0.2 the phases run 0, 0.2, 0.4, 0.6, 0.8, 0; the 0
				// after 0.8 loads, giving one symbol every five passes.
				boolean load = fps <= this.lfps;
				this.lfps  = fps;

				if (load)				// fresh symbols
				{
					// generate symbol and load it into the tap buffer ----------

					boolean sos = this.iper == 0 | this.iper == this.nper;
					// A new data word starts on every load when mper is 0, at the start of each
					// half period for FSK, and on every other load for OQPSK. lper keeps the
					// period index from before the advance.
					int lper = this.iper;
					this.iper = this.iper ==  this.mper ? 0 : this.iper+1;

					if (sos)
					{
						// advance scramble sequence

						this.scrvec = this.seq [this.iseq];		// always generate even on gen
						this.iseq   = this.iseq == this.mseq ? 0 : this.iseq+1;
						// A sync word leaves di at 0, so the XOR below turns the word's sync bits
						// into the symbol.
						if (this.getBit (this.scrvec,15))		// tag bit 15 zeroes the data
							this.di = 0;
						else
							this.di = gen ? this.din : si.rdBits (this.bpw); // get maximum data bits for all modes

						// The ramp advances on every new word, even when data comes from input.
						this.din = this.din + (this.dinc>>6);		// generated data ramp
						if (this.getBit(this.scrvec,14))
							this.dinc = this.dinc + 1;		// tag bit 14 steps the generator increment
					}

					// scramble data and select symbol table entry

					int dix = (this.di ^ this.scrvec) & this.mlut;

					// For OQPSK, the new word sets bit 0 at the start of a symbol and bit 1 on the
					// next load; each update keeps the other bit from db.
					int diy = sos ? (this.db & 2 | dix & 1) : (dix & 2 | this.db & 1);

					// Other modes OR the period index and the rotation block, both shifted to bit
					// 4, into the data bits.
					this.db = oqp ? diy : (dix | lper<<4 | this.pr<<4);

					this.pr = (this.pr + this.princ) & 0xf;

					cm.x = this.xlut[this.db];
					cm.y = this.ylut[this.db];
					// cb maps the raw data through L2Fx and L2Fy for the bypass path; only one of
					// cm and cb is loaded.
					cb.x = this.L2Fx (this.di);
					cb.y = this.L2Fy (this.di);

					this.vd.load (byp ? cb : cm);
				} // ---------

				// TAPS ----------------------------------------------------------------------------
				// NP output samples per cycle, each a FIR over the tap buffer vd
				// with weights from rft read at the fractional phase ifps
				//
				for (int ja=0; ja < NP; ja++)
				{
				 	CoreCommon.CxFloat sc  = CoreCommon.CxFloat.stk();
					CoreCommon.CxFloat fo  = CoreCommon.CxFloat.stk();
					CoreCommon.CxFloat cmr = CoreCommon.CxFloat.stk();
					CoreCommon.CxFloat cmrs= CoreCommon.CxFloat.stk();

					// Lane 1 reads the filter dfps further along the symbol phase than lane 0.
					float ifps = ja > 0 ? this.lfps+dfps : this.lfps;

					fo.x = 0.0f;
					fo.y = 0.0f;

					// Sums weight times buffered symbol over ntap taps, with both read at phase
					// ifps.
					for (int ia=0; ia < this.ntap; ia++) 
					{
						CoreCommon.CxFloat fdi  = CoreCommon.CxFloat.stk();
						float ft  = this.rft.getrN (ifps, ia);
						this.vd.getrN (ifps, ia, fdi);
						fo.x += ft * fdi.x;
						fo.y += ft * fdi.y;
					}

     					// upconversion multiplication and gain scaling

					float fp= this.d2f(this.p) + this.mulfi(this.d2f(this.dp),ja);
					this.sincoscf (fp, sc);
					this.mulcc (fo,sc, cmr);
					this.mulcf (cmr, this.fscl, cmrs);
					this.vo[ja] = cmrs;
				} // taps

				// Each pass emits NP samples, lane ja using p+ja*dp.
				this.p = this.frac (this.p + this.muldi (this.dp,NP));	// advance carrier phase by NP samples

				so.wrCFIA (this.vo, NP);
			} // while

			return 0;
		}  // process

// -----------------------------------

		public int close ()
		{
 			return 0;
		}  // close

	} // CORE

	// *******************************************************************************************************

	public static class Mapper extends CoreCommon
	{
		int bogus;

		public int getShape (String items)
		{
			// Subtracts one from the position that findListItem returns for items in modList.
			return this.findListItem (Modefs.modList, items)-1;
		}  // getShape

		public int getGSFS (int mod)
		{
			// Codes outside 10 to 19 keep 1; for example 12 and 15 give 4, and 19 gives 16.
			int gsf = 1;
			switch (mod)
			{
				case 10:
				case 13:
					gsf = 2;
					break;
				case 11:
				case 14:
					gsf = 3;
					break;
				case 12:
				case 15:
					gsf = 4;
					break;
				case 16:
					gsf = 6;
					break;
				case 17:
					gsf = 8;
					break;
				case 18:
					gsf = 12;
					break;
				case 19:
					gsf = 16;
					break;
			}
			return gsf;
		}  // getGSFS

		public int generate (int shape, double amp, double midx, int nper, float[] x, float[] y)
		{
			// Writes points into x and y scaled by amp and returns the log2 span of the table; an
			// unlisted shape writes nothing and returns 0.
			float  scl = (float)amp;
			int    k  = 0;
			int    is = 1;
			int    js = 1;
			int    hlut = 0, olut = 0;

			if (shape == 0)
			{
				olut  = 0;
				x[k]  = is*scl;
				y[k]  = 0.0f;
				k++;
			}
			else if (shape == 1)
			{
				olut = 1;
				float r = scl;
				int   j;
				// Symbol s at period step i goes to index s+16*i, matching the 16-entry blocks
				// process selects. Symbol 0 turns by +0.5*midx/nper cycle per step and symbol 1 by
				// the opposite; with midx=1 and nper=2, symbol 0 passes 0, 0.25, 0.5 and 0.75
				// cycle.
				for (int i=0; i < nper*2; i++)
					{double p = 0.5 * midx * i / nper; j = 0+(i<<4); x[j]=r*this.coscf(p); y[j]=r*this.sincf(p); }
				for (int i=0; i < nper*2; i++)
					{double p = -0.5 * midx * i / nper; j = 1+(i<<4); x[j]=r*this.coscf(p); y[j]=r*this.sincf(p); }
			}
			else if (shape == 2)
			{
				olut = 2;
				float r = scl;
				int   j;
				for (int i=0; i < nper*2; i++)
					{double p = 0.5 * midx * i / nper; j = 0+(i<<4); x[j]=r*this.coscf(p); y[j]=r*this.sincf(p); }
				for (int i=0; i < nper*2; i++)
					{double p = -0.5 * midx * i / nper; j = 1+(i<<4); x[j]=r*this.coscf(p); y[j]=r*this.sincf(p); }
				// Symbols 2 and 3 turn three times as fast, ±1.5*midx/nper cycle per step.
				for (int i=0; i < nper*2; i++)
					{double p = 1.5 * midx * i / nper; j = 2+(i<<4); x[j]=r*this.coscf(p); y[j]=r*this.sincf(p); }
				for (int i=0; i < nper*2; i++)
					{double p = -1.5 * midx * i / nper; j = 3+(i<<4); x[j]=r*this.coscf(p); y[j]=r*this.sincf(p); }
			}
			else if (shape == 3)
			{
				olut = 1;
				float r = scl*0.5f;
				// Two points at ±amp/2 on the real axis.
				for (int k0 = 0; k0 < 2; k0++)
				{
					x[k] = is*r;
					y[k] = 0.0f;
					k++;
					is = -is;
				}
			}
			else if (shape == 8  ||  shape == 6  ||  shape == 7)
			{
				olut = 3;
				float r = scl*0.75f;
				// Eight points on one ring at (0.5+i)/8 cycle, so the first lies at 22.5 degrees.
				// Shapes 6 and 7 end here, so their cases in the switch below are never reached.
				for (int i=0; i < 8; i++)
 					{double p = (0.5+i) / 8;  x[i]=r*this.coscf(p); y[i]=r*this.sincf(p); }
			}
			else if (shape == 9)
			{
				olut = 4;
				float r = scl*0.75f;
				for (int i=0; i < 16; i++)
					{double p = (0.5+i) / 16;  x[i]=r*this.coscf(p);  y[i]=r*this.sincf(p); }
			}
			else if (shape == 10)
			{
				olut = 4;
				float r2 = scl*0.75f;
				// 4 points on an inner ring and 12 on the outer ring make 16.
				float r1 = r2*0.38910508f;
				int i;
				for (i=0; i < 4;  i++)
					{ double p = (0.5+i) / 4;   x[i]=r1*this.coscf(p); y[i]=r1*this.sincf(p); }
				for (i=0; i < 12; i++)
					{ double p = (0.5+i) / 12;  x[i+4]=r2*this.coscf(p); y[i+4]=r2*this.sincf(p); }
			}
			else if (shape == 11)
			{
				olut = 5;
				float r3 = scl*0.8333333f;
				float r2 = r3*0.58837205f;
				float r1 = r3*0.23255813f;
				int i;
				for (i=0; i < 4;  i++)
					{ double p = (0.5+i) / 4;   x[i+0] =r1*this.coscf(p); y[i+0] =r1*this.sincf(p); }
				for (i=0; i < 12; i++)
					{ double p = (0.5+i) / 12;  x[i+4] =r2*this.coscf(p); y[i+4] =r2*this.sincf(p); }
				// The outer 16 start at angle 0 rather than half a slot; 4+12+16 makes 32 points.
				for (i=0; i < 16; i++)
					{ double p = (0.0+i) / 16;  x[i+16]=r3*this.coscf(p); y[i+16]=r3*this.sincf(p); }
			}
			else if (shape == 12)
			{
				olut = 6;
				float r4 = scl*0.875f;
				float r3 = r4*0.75471693f;
				float r2 = r4*0.47735846f;
				float r1 = r4*0.18867923f;
				int i;
				for (i=0; i < 4;  i++)
					{ double p = (0.5+i) / 4;   x[i+0] =r1*this.coscf(p); y[i+0] =r1*this.sincf(p); }
				for (i=0; i < 12; i++)
					{ double p = (0.5+i) / 12;  x[i+4] =r2*this.coscf(p); y[i+4] =r2*this.sincf(p); }
				// 4+12+20+28 makes 64 points.
				for (i=0; i < 20; i++)
					{ double p = (0.5+i) / 20;  x[i+16]=r3*this.coscf(p);  y[i+16]=r3*this.sincf(p); }
				for (i=0; i < 28; i++)
					{ double p = (0.5+i) / 28;  x[i+36]=r4*this.coscf(p);  y[i+36]=r4*this.sincf(p); }
			}
			else
			{ // XQAM cases --------------------------------------------------------------------------
				switch (shape)
				{
					case 4:   olut = 2;  hlut = 2;   break;
					case 5:   olut = 2;  hlut = 2;   break;
					case 6:   olut = 2;  hlut = 2;   break;
					case 7:   olut = 2;  hlut = 2;   break;
					case 13:  olut = 4;  hlut = 4;   break;
					case 14:  olut = 5;  hlut = 6;   break;
					case 15:  olut = 6;  hlut = 8;   break;
					case 16:  olut = 7;  hlut = 12;  break;
					case 17:  olut = 8;  hlut = 16;  break;
					case 18:  olut = 9;  hlut = 24;  break;
					case 19:  olut = 10; hlut = 32;  break;
				}
				// Square grid centered within ±amp. Shape 13 with amp 1 has spacing 0.5 and levels
				// -0.75, -0.25, 0.25 and 0.75, giving 16 points.
				float ampd = (2*scl)/hlut;
				float amp0 = -scl + ampd/2;
				// Points fill in order of i, then j. Dropping corners brings the cross shapes to a
				// power of two: 36-4=32 for shape 14, 144-16=128 for shape 16, 576-64=512 for
				// shape 18.
				for (int i=0; i<hlut; i++)
				{
					for (int j=0; j<hlut; j++)
					{
						// cross shaped constellations skip the outer corners
						if ((shape != 14 || (i >= 1 && i <= 4) || (j >= 1 && j <= 4)) &&
					    		(shape != 16 || (i >= 2 && i <= 9) || (j >= 2 && j <= 9)) &&
					    		(shape != 18 || (i >= 4 && i <= 19) || (j >= 4 && j <= 19)))
						{
							x[k] = amp0+i*ampd;
							y[k] = amp0+j*ampd;
							k++;
						}
					}
				}
			}
			return olut;
		}  // generate

	}  // Mapper

} // AWG
