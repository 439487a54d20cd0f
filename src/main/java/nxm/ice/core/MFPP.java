/*
 * Finds peaks in a frame of real values with a sliding window and reports them after each frame.
 * process passes input through, unless strip is set, while a StatBuf tracks min, middle and max
 * over the last nwin values. A min below a fraction of the middle starts a peak, and a max above a
 * multiple of it ends the peak, storing its bin span and summed middle values in two Ram tables.
 * At the frame's last sample cntovr switches process to writing these tables as a header pair, the
 * hits, then zero pairs, for ntop pairs in all.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class MFPP extends CoreFactory {
	
	// implementation choices
	public static final int FLOW = 1;

	// io parameter defs
	public static final int BW = 32;
	public static final int OHIT = 8, MHIT = 1 << OHIT; 
	public static final int OTOP = 8, MTOP = 1 << OTOP;
	public static final int OWIN = 4, MWIN = 1 << OWIN; 
	public static final int OFFT = 14, MFFT = 1 << OFFT;
	
	// return core classes with inherited methods
	public static class JVM extends CORE {
		public JVM() {
			super.setFlow(MFPP.FLOW);
		}
	}
	public static class CPU extends CoreNative {
		public CPU() {
			super.setFlow(MFPP.FLOW);
		}
		public native long alloc();
	}
	public static class VHS extends CoreNative {
		public VHS() {
			super.setFlow(MFPP.FLOW);
		}
		public native long alloc();
	}
	public static class ICE extends CoreNative {
		public ICE() {
			super.setFlow(MFPP.FLOW);
		}
		public native long alloc();
	}
	
	// SW impl
	public static class CORE extends Core {
	
		float thresh, vthresh;
		int frame, mframe, nwin, ntop, itop;
		int count;
		boolean cntovr, bypass, strip, isUp;
		int iup;
		float vtot;
		CoreComponent.StatBuf sbuf;
		CoreComponent.Ram hiti, hitv;

		// init
		public int init() {
			frame = 256;
			thresh = 2.0f;
			ntop = 64;
			strip = false;
			return 0;
		}
		
		// set parameter
		public int set(String key, CoreComponent.Value value) {
			if (isMatch(key, "L:FRAME"))
				frame = value.toL();
			else if (isMatch(key, "L:WIDTH"))
				nwin = value.toL();
			else if (isMatch(key, "L:NTOP"))
				ntop = value.toL();
			else if (isMatch(key, "L:STRIP"))
				strip = value.toL() > 0;
			else if (isMatch(key, "F:THRESH"))
				thresh = value.toF();
			else
				return super.set(key, value);
			return 0;
		}

		// get parameter
		public int get(String key, CoreComponent.Value value) {
			if (isMatch(key, "L:FRAME"))
				value.fromL(frame);
			else if (isMatch(key, "L:WIDTH"))
				value.fromL(nwin);
			else
				return super.get(key, value);
			return 0;
		}

		// open
		public int open() {
			// With thresh=2.0 a peak starts when the window min drops below 0.5 times the middle
			// and ends when the max exceeds 1.5 times it.
			vthresh = 1.0f / thresh;
			thresh *= 0.75f;
			if (nwin > MWIN) {
				System.out.printf("Sliding window width=%d limited to max=%d\n", nwin, MWIN);
				nwin = MWIN;
			}
			if (ntop > MTOP) {
				System.out.printf("Number peaks=%d limited to max=%d\n", ntop, MTOP);
				ntop = MTOP;
			}
			sbuf = new CoreComponent.StatBuf(4);
			sbuf.setLength(nwin);
			hiti = new CoreComponent.Ram(OHIT, BW, BW);
			hitv = new CoreComponent.Ram(OHIT, BW, BW);
			cntovr = false;
			// With ntop 0, count stays 0, so for frames longer than one sample the frame end never
			// triggers a dump.
			bypass = ntop == 0;
			count = 0;
			mframe = frame - 1;
			// Becomes the last pair index for the dump loop.
			if (ntop > 0)
				ntop--;  // wrap index
			// Slot 0 is reserved for the header, so hits are stored from 1.
			itop = 1;
			return 0;
		}
		
		// process
		public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
			boolean cntok, topz, topl, topn, hitd, hitu;
			int ibin;
			float v, vmax, vmid, vmin, vd, vc, vdx, vcx, vstp, vchk;
			// Runs after a frame ends. cntovr stays true until the pair at index ntop is written,
			// and count wraps to 0 for the next frame.
			while (so.wok && cntovr) {
				cntovr = count < ntop;
				topl = count < itop;
				topz = count == 0;
				topn = count >= ntop;
				vd = hitv.rdF(count << 2);
				vc = hiti.rdF(count << 2);
				count = count >= ntop ? 0 : count + 1;
				vdx = topz ? 0 : topl ? vd : 0; 
				// The header pair is (0, itop), that is the hit count plus one; slots below itop
				// return stored totals and packed bins, and later slots give zeros.
				vcx = topz ? i2fp(itop) : topl ? vc : 0;
				so.wrF(vdx);
				so.wrF(vcx);
				if (topn)
					itop = 1;  // skip bin 0
			}
			while (si.rok && so.wok && !cntovr) {
				cntok = count >= nwin;
				cntovr = count >= mframe;
				// Bin at the center of the window, since the window lags the input by half its
				// width.
				ibin = count - (nwin >> 1);
				count = !bypass && count < mframe ? count + 1 : 0;
				v = si.rdF();
				sbuf.load(v);
				vmin = sbuf.getMin();
				vmid = sbuf.getMid();
				vmax = sbuf.getMax();
				vchk = mulff(vmid, vthresh);
				vstp = mulff(vmid, thresh);
				// Starts are ignored until the window holds nwin values.
				hitu = cntok && vchk > vmin;
				// The frame end forces any open peak to close.
				hitd = cntovr || vstp < vmax;
				if (!isUp && hitu) {
					iup = ibin;
					vtot = vmid;
					isUp = true;
				}
				else if (isUp && hitd) {
					// End bin in the upper 16 bits, start bin in the lower 16.
					hiti.wrF(itop << 2, i2fp(ibin << 16 | iup));
					hitv.wrF(itop << 2, vtot);
					itop++;
					isUp = false;
				}
				else
					if (isUp)
						vtot += vmid;
				if (!strip)
					so.wrF(v);
			}
			return 0;
		}
		
		// close
		public int close() {
			return 0;
		}
	};
}
