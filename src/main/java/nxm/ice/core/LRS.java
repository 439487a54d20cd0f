/*
 * Adds low-level pseudo-random noise to a complex sample stream. Two 32-bit shift registers, one
 * per rail, advance once per input sample in process. Their values, complemented on every other
 * sample, form a noise point that is scaled by a factor derived from L:GAIN and added to the input
 * before it is written. open must run before process to compute the scale and allocate the sample
 * buffers.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class LRS extends CoreFactory {
	
	// implementation choices
	public static final int FLOW = 1;

	// io parameter defs
	public static final int NP = 1;
	public static final int BW = 32;
	
	// return core classes with inherited methods
	public static class JVM extends CORE {
		public JVM() {
			super.setFlow(LRS.FLOW);
		}
	}
	public static class CPU extends CoreNative {
		public CPU() {
			super.setFlow(LRS.FLOW);
		}
		public native long alloc();
	}
	public static class VHS extends CoreNative {
		public VHS() {
			super.setFlow(LRS.FLOW);
		}
		public native long alloc();
	}
	public static class ICE extends CoreNative {
		public ICE() {
			super.setFlow(LRS.FLOW);
		}
		public native long alloc();
	}
	
	// SW impl
	public static class CORE extends Core {
	
		int gain;
		float fscl;
		int lrsx, lrsy;
		CoreCommon.CxFloat[] vi, vo;
		boolean neg;

		// init
		public int init() {
			gain = -70;
			// A zero register would stay zero under fLRS, so the seeds must be nonzero.
			lrsx = 0xfffe1dbf;
			lrsy = 0xfff6040e;
			neg = false;
			return 0;
		}
		
		// set parameter
		public int set(String key, CoreComponent.Value value) {
			if (isMatch(key, "L:GAIN"))
				gain = value.toL();
			else
				return super.set(key, value);
			return 0;
		}
		
		// get parameter
		public int get(String key, CoreComponent.Value value) {
			if (isMatch(key, "L:GAIN"))
				value.fromL(gain);
			else
				return super.get(key, value);
			return 0;
		}

		// open
		public int open() {
			// About 6 per doubling, so gain -70 gives 2^(-70/6), roughly 3.1e-4.
			fscl = d2f(pow(2.0, gain / 6.0)); 
			vi = new CoreCommon.CxFloat[NP];
			for (int i = 0; i < NP; i++)
				vi[i] = new CoreCommon.CxFloat();
			vo = new CoreCommon.CxFloat[NP];
			for (int i = 0; i < NP; i++)
				vo[i] = new CoreCommon.CxFloat();
			return 0;
		}
		
		public int fLRS(int lrs) {
			// Shifts left one bit and feeds the XOR of bits 0, 1, 5 and 25 into bit 0; the top bit
			// drops out.
			return lrs << 1 | (getBits(lrs, 0, 0) ^ getBits(lrs, 1, 1) ^ getBits(lrs, 5, 5) ^ getBits(lrs, 25, 25));
		}

		// process
		public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
			int lrsx2, lrsy2;
			while (si.rok && so.wok) {
				si.rdCIFA(vi, NP);
				lrsx2 = fLRS(lrsx);
				lrsy2 = fLRS(lrsy);
				for (int i = 0; i < NP; i++) {
					CoreCommon.CxFloat cn = CoreCommon.CxFloat.stk();
					CoreCommon.CxFloat cm = CoreCommon.CxFloat.stk();
					// Lane 0 uses the current state, complemented on alternate samples, while any
					// further lane uses the complement of the next state.
					cn.x = L2F(i > 0 ? ~lrsx2 : neg ? ~lrsx : lrsx);
					cn.y = L2F(i > 0 ? ~lrsy2 : neg ? ~lrsy : lrsy);
					cm.x = cn.x * fscl;
					cm.y = cn.y * fscl;
					addcc(vi[i], cm, vo[i]);
				}
				lrsx = lrsx2;
				lrsy = lrsy2;
				neg = !neg;
				so.wrCFIA(vo, NP);
			}
			return 0;
		}
		
		// close
		public int close() {
			return 0;
		}
	};
}
