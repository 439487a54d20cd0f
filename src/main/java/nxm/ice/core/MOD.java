/*
 * Chains two sub-cores: FEC output feeds the AWG core through an internal stream sa, and process
 * keeps running both while input and output are ready. Parameters are routed to one or both
 * sub-cores, and unknown keys go to the AWG core. init must run first because set forwards to the
 * sub-cores it creates. S:MOD, S:FEC and S:FMT must precede L:FRAME, whose sizes depend on them.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class MOD extends CoreFactory {
	
	// implementation choices
	public static final int FLOW = 1;

	// io parameter defs
	public static final int NP = 2;
	public static final int BW = 32;
	public static final int IBW = BW;
	public static final int OBW = 2 * BW;
	public static final int MC = 1;
	public static final int SSZ = 512;

	// core classes with inherited methods
	public static class JVM extends CORE {
		public JVM() {
			super.setFlow(MOD.FLOW);
		}
	}
	public static class CPU extends CoreNative {
		public CPU() {
			super.setFlow(MOD.FLOW);
		}
		public native long alloc();
	}
	public static class VHS extends CoreNative {
		public VHS() {
			super.setFlow(MOD.FLOW);
		}
		public native long alloc();
	}
	public static class ICE extends CoreNative {
		public ICE() {
			super.setFlow(MOD.FLOW);
		}
		public native long alloc();
	}
	
	// SW impl
	public static class CORE extends Core implements Modefs {
	
		public FEC.CORE fec;
		public AWG.CORE awg;
		int modt, fect, fmt;
		CoreComponent.Stream sa;
		
		public void setFrame(int frame) {
			// Derives the overall frame size from modulation, coding and frame, then splits it
			// into the AWG frame and the FEC length.
			int fsm = Modems.getFrameSize(modt, fect, 32, frame);
			int fs = Modems.getFrameAWG(fsm);
			int fso = Modems.getFrameFEC(fsm);
			// The VHARD and VSOFT formats pass 0 as the FEC length.
			int len = fmt == FMT_VHARD || fmt == FMT_VSOFT ? 0 : fso;
			awg.setFrame(fs);
			fec.setLength(len);
		}

		// set parameter
		public int set(String key, CoreComponent.Value value) {
			if (isMatch(key, "S:MOD")) {
				modt = value.toList(modList);
				awg.set(key, value);
			}
			else if (isMatch(key, "S:FEC")) {
				fect = value.toList(fecList);
				awg.set(key, value);
				fec.set(key, value);
			}
			else if (isMatch(key, "S:SCR")) {
				awg.set(key, value);
				fec.set(key, value);
			}
			else if (isMatch(key, "S:FMT"))
				fmt = value.toList(fmtList);
			else if (isMatch(key, "L:FRAME"))
				setFrame(value.toL());
			else
				return awg.set(key, value);
			return 0;
		}
		
		// get parameter
		public int get(String key, CoreComponent.Value value) {
			if (isMatch(key, "S:NAME"))
				return super.get(key, value);
			else
				return awg.get(key, value);
		}

		// init
		public int init() {
			fec = new FEC.CORE();
			awg = new AWG.CORE();
			return 0;
		}

		// open
		public int open() {
			fec.open();
			awg.open();
			// Intermediate stream between the sub-cores, sized by SSZ.
			sa = new CoreComponent.Stream(SSZ, IBW, BW);
			return 0;
		}
		
		// process
		public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
			while (si.rok && so.wok) {			
				// Each pass has FEC fill sa first and AWG drain it to so second.
				fec.process(si, sa);
				awg.process(sa, so);
			}
			return 0;
		}
		
		// close
		public int close() {
			fec.close();
			awg.close();
			return 0;
		}
	};
}
