/*
 * Resamples a complex input stream to the output rate fS and shifts it in frequency. A fractional
 * phase accumulator ps, stepped by dps input samples per output, decides when a new sample enters
 * the tap buffer vd and which row of the NFILT-phase filter table rft is applied. NP parallel
 * lanes are produced per loop pass, each rotated by a mixer phase p stepped by dp and scaled by
 * fscl. Keys go through set before open, because open derives dps, the taps and the table from fS,
 * fSym and ntap; FREQ also needs fS set first.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class DUC extends CoreFactory {

	public static final int	FLOW	= 1;

	public static final int IBW		= 32;
	/**
	 * 32 / 16 gives 2 lanes, so each process pass writes 2 output samples.
	 */
	public static final int NP		= IBW / Short.SIZE;		// pack into parallel streams
	public static final int OBW		= 64;					// output stream bus width BW
	public static final int OFILT	= 7;					// output filter order
	public static final int NFILT	= 128;					// filter resolution
	public static final int OTAP	= 5;					// output number of taps per parallel output
	public static final int RTAP	= (1 << OTAP);			// number of taps stored per FPGA RAM or ROM	
	public static final int PTAP 	= 8;					// number of partitions needed in FPGA for taps
	public static final int FPS		= 15;					// fixed point scalar (implemented using 16-bit)
	public static final int MAXCR   = (250 * 1000 * 1000);	// max clock rate for synthesisable FPGA

	public static class JVM extends CORE {
		public JVM() { setFlow(DUC.FLOW); }
	}

	public static class CPU extends CoreNative {
		@Override public native long alloc();
		public CPU() { setFlow(DUC.FLOW); }
	}
	
	public static class VHS extends CoreNative {
		@Override public native long alloc();
		public VHS() { setFlow(DUC.FLOW); }
	}

	public static class ICE extends CoreNative {
		@Override public native long alloc();
		public ICE() { setFlow(DUC.FLOW); }
	}

	public static class CORE extends Core {

	public double		fS, fSym, tOff, fbwf, fbwn;		// sample rate, symbol rate, pre-gen filter correction
	/**
	 * ps and dps are the input resampling phase and its step per pass; p and dp are the mixer
	 * phase and its step, in cycles per output sample.
	 */
	double				ps, dps, p, dp;					// phase accumulator variables
	/**
	 * lfps holds the phase of the previous pass; dfps is the extra phase offset for lanes after
	 * the first, dps / NP.
	 */
	float				fscl, lfps, dfps;	
	int					ntap, nrpt, mrpt;
	CoreComponent.CxTapBuf	vd;
	CoreComponent.RomF2Di	rft;
	/**
	 * imon counts 0..mmon and forces ps back to 0 when it wraps, so a repeating phase pattern
	 * cannot drift.
	 */
	int					imon, mmon, ovsr, cper, icnt;
	CoreCommon.CxFloat[]	vo;

	@Override
	public int init() {
		fbwf	= 1.0;
		fbwn	= 1.0;
		fS 		= -1.0;
		dp		= 0.0;
		dps		= 0.25;
		tOff	= 0.0;
		fscl    = -1.0f;
		ntap	= -1;
		ovsr 	= 2;
		return 0;
	}

	/**
	 * Returns the smallest multiplier from 2 up to 0xFFFFF that makes dphase an integer within
	 * 1e-12, else 0; for dphase 0.3 it returns 10.
	 */
	public int findMoN(double dphase) {
		for (int i = 2; i < 0x100000; i++) {
			double phase	= dphase * i;
			double err		= fabs(phase - round(phase));
			if (err  < 1e-12) {
				return i;
			}
		}
		return 0;
	}

	public void setDps() {
		double	odps		= dps;
		double	freq		= dps * fS / ovsr;
		mmon 		= 0;
		// Passes dps through the d2e/e2d pair, and fSym is recomputed so it can be compared with
		// the requested rate.
		dps			= e2d(d2e(dps, 0));
		fSym 		= dps * fS / ovsr;

		if (fSym != freq) {

			// The search uses the unrounded step, giving the period after which the requested
			// phase pattern repeats.
			mmon = findMoN(odps);

			if (mmon > 1) {

				double err = frac(dps * mmon);

				// If the rounded step lands more than half a count away from an integer over mmon
				// passes, it is raised by 4 units and the error is measured again.
				if (err > 0.5) {
					dps			= e2d(d2e(dps, 0) + 4);
					err 		= frac(dps * mmon);
					fSym 		= dps * fS / ovsr;
				}

				if ((err > 0.001) && (fSym != freq)) {
					System.out.printf("AWG fS=%18.9f fSym=%18.9f fActual=%18.9f MoN=%d perr=%8.6f\n",
							fS, freq, fSym, mmon, err);
				}

				// fSym reports the requested rate again even though the rounded dps is kept for
				// processing.
				fSym 		= odps * fS / ovsr;

			} else {
				System.out.printf("AWG fS=%18.9f fSym=%18.9f fActual=%18.9f\n", fS, freq, fSym);
			}
		}

		// Stored as period minus one so imon, cycling 0..mmon, resets ps once per period; a period
		// of 10 becomes 9.
		mmon = ((mmon == 0) ? 0 : mmon - 1);
				
		dfps 		= d2f(dps / NP);
		this.putVars("dps,dfps,mmon");
	}

	public void setFreq(double freq) {
		// Cycles per output sample: 10 MHz at fS 100 MHz gives 0.1; fS must already be set.
		dp 			= freq / fS;
		this.putVars("dp");
	}

	public void setFcny(double fcny) {
		dp 			= fcny;
		this.putVars("dp");
	}

	public void setGain(double gain) {
		// Gain is in dB at 6 dB per doubling: -3 gives 2^-0.5, about 0.707, before division by
		// i2f(FPS).
		fscl 		= d2f(pow(2.0, gain / 6.0)) / i2f(FPS);
		this.putVars("fscl");
	}

	public void setFilterWidth(double f) {
		fbwn 		= f;
	}

	public void setFeedRate(double f) {
		fSym 		= f;
	}

	@Override
	public int set(String key, CoreComponent.Value value) {

		if (isMatch(key, "D:FS")) {
			fS 		= value.toD();
		} else if (isMatch(key, "D:FREQ")) {
			setFreq(value.toD());
		} else if (isMatch(key, "D:COFF")) {
			setFreq(value.toD());
		} else if (isMatch(key, "D:FCNY")) {
			setFcny(value.toD());
		} else if (isMatch(key, "D:FSYM")) {
			fSym 		= value.toD();
		} else if (isMatch(key, "D:BAUD")) {
			fSym 		= value.toD();
		} else if (isMatch(key, "D:FBWF")) {
			fbwf 		= value.toD();
		} else if (isMatch(key, "D:TOFF")) {
			tOff 		= value.toD();
		} else if (isMatch(key, "L:NTAP")) {
			ntap 		= value.toL();
		} else if (isMatch(key, "D:GAIN")) {
			setGain(value.toD());
		} else if (isMatch(key, "L:GAIN")) {
			setGain(value.toD());
		} else {
			return super.set(key, value);
		}

		return 0;
	}

	@Override
	public int get(String key, CoreComponent.Value value) {		

		if (isMatch(key, "D:FS")) {
			value.fromD(fS);
		} else if (isMatch(key, "D:FSYM")) {
			value.fromD(fSym);
		} else if (isMatch(key, "D:FREQ")) {
			value.fromD(dp * fS);
		} else {
			return super.get(key, value);
		}

		return 0;
	}

	public void genFilt() {
		// With ntap 31 and nrpt 128 the prototype has 3968 taps.
		int nt 			= nrpt * ntap;
		double fw 		= fbwn * fbwf;
		float scl 		= nrpt * i2f(FPS);
		float[] ctap 	= new float[nt * 2];

		// The cutoff and transition width are divided by nrpt because the prototype runs at nrpt
		// times the rate of one filter phase.
		Filters.genFirKais(1, fw / nrpt, 0.0, 0.05 / nrpt, 90.0, ctap, nt);

		int k = 0;
		for (int j = 0, joff = 1; j < ntap; j++) {

			for (int i = 0; i < nrpt; i++, k += 2) {
				// Tap k/2 goes to phase i, column j+1, splitting the prototype into nrpt
				// interleaved sub-filters; column 0 is left to this loop's caller, and the guard
				// column follows.
				rft.set(i, j + joff, ctap[k] * scl);
			}
		}

		// k ends at 2*nt, so ctap[k-2] and ctap[k-4] are the last two taps read; the guard goes in
		// the column after the last tap's.
		rft.set(0, ntap + 1, (scl * (2 * ctap[k - 2] - ctap[k - 4])));			// last tap val from linear prediction
	}

	@Override
	public int open() {

		double ratio 	= (fS / ovsr) / fSym;
		// Input samples consumed per output sample: fSym 10e6, ovsr 2, fS 100e6 give 0.2.
		dps				= fSym * ovsr / fS;

		setDps();

		if (ntap <= 0) {
			ntap		= RTAP;
		}

		if (ntap > RTAP) {
			System.out.printf("Warn ntap=%d limited to ntap=%d for this compile\n", ntap, RTAP);
			ntap		= RTAP;
		}
		
		// Taps per partition, rounded up: 32 taps over 8 partitions gives 4.
		cper			= (ntap + PTAP - 1) / PTAP;
		

		if (fS > (MAXCR*2) / cper) {
			System.out.printf("Number taps=%d at fS=%f too large for FPGA load NP=%d PTAP=%d RTAP=%d\n",
					ntap, fS, NP, PTAP, RTAP);
		}

		int mtap		= cper * PTAP;

		// With the default 32 taps and 4 per partition this trims to 31.
		if (ntap == mtap) {				// dont let multiple taps in every RAM
			--ntap;
			System.out.printf("Trim taps from %d to %d for parallel algorithm\n", mtap, ntap);
		}

		if (fscl < 0) {
			setGain(-3.0);
		}

		nrpt			= NFILT;					// filter bank resolution
		mrpt			= nrpt - 1;

		vd 				= new CoreComponent.CxTapBuf(OTAP, 1, PTAP, 0);
		vd.setLength(ntap);

		rft 			= new CoreComponent.RomF2Di(OFILT, OTAP, PTAP);
		genFilt();		
		// Starts lfps above the first phase (0) so the first pass sees a wrap and loads a sample.
		lfps			= d2f(1.0 - dps);
		ps				= 0;  
		p				= 0;  
		imon			= 1;

		vo				= new CoreCommon.CxFloat[NP];		

		for (int i = 0; i < NP; ++i) {
			vo[i]	 = new CoreCommon.CxFloat();
		}		

		return 0;
	}

	@Override
	public int process(CoreComponent.Stream si, CoreComponent.Stream so) {

		CoreCommon.CxFloat cm	= CoreCommon.CxFloat.stk();
		boolean mon 			= (mmon > 0);

		while (si.rok && so.wok) {

			float fps			= d2f(ps);

			// A load happens when the phase wraps below its previous value, which means one whole
			// input sample has been consumed.
			ps					= (mon && imon == 0) ? 0.0 : frac(ps + dps);
			imon				= (imon == mmon) ? 0 : imon + 1;
			boolean load		= fps < lfps;
			lfps				= fps;

			if (load) {
				si.rdCIF(cm);
				vd.load(cm);
			}

			for (int ja = 0; ja < NP; ++ja) {

				CoreCommon.CxFloat sc	= CoreCommon.CxFloat.stk();
				CoreCommon.CxFloat fo	= CoreCommon.CxFloat.stk();

				CoreCommon.CxFloat cmr	= CoreCommon.CxFloat.stk();
				CoreCommon.CxFloat cmrs	= CoreCommon.CxFloat.stk();

				// Lane 0 uses the phase of this pass; any later lane adds dfps.
				float ifps	= (ja > 0) ? (lfps + dfps) : lfps;

				fo.x		= 0;
				fo.y		= 0;

				// The sum of ntap filter coefficients at phase ifps times the matching delayed
				// samples gives the interpolated sample.
				for (int ia = 0; ia < ntap; ia++) {

					CoreCommon.CxFloat fdi	= CoreCommon.CxFloat.stk();

					float ft	= rft.getrN(ifps, ia);
					vd.getrN(ifps, ia, fdi);

					fo.x 	+= ft * fdi.x;
					fo.y 	+= ft * fdi.y;
				}

				// Lane ja is mixed at phase p + ja·dp, so the NP lanes continue one rotation.
				float fp = d2f(p) + mulfi(d2f(dp), ja);
				sincoscf(fp, sc);
				mulcc(fo, sc, cmr);
				mulcf(cmr, fscl, cmrs);
				vo[ja]	= cmrs;
			}

			// p advances by NP steps per pass and is wrapped into one cycle to keep float
			// precision.
			p 			= frac(p + muldi(dp, NP));
			so.wrCFIA(vo, NP);
		}

		return 0;
	}

	@Override
	public int close() {
		return 0;
	}	
}

}
