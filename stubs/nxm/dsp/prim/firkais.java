package nxm.dsp.prim;

import nxm.ice.core.Filters;

/** Stand-in for the host framework's FIR filter design primitive: its Kaiser-window tap generator. */
public class firkais {
	public static void generate(int type,double fw,double fc,double trans,double atten,float[] ctap,int ntaps,boolean flag) {
		Filters.genFirKais(type,fw,fc,trans,atten,ctap,ntaps);
	}
}
