package nxm.ice.core;

import nxm.dsp.prim.firkais;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.MidasException;

/**
 * Core() sets flow 0; each constructor below then sets FLOW, so process(bi,bo) routes to
 * process(si,so).
 */
public class WBR extends CoreFactory {

//parameter name space
public static final int
	FLOW = 1, ONP=2, NP=4,
	BW = 128, OTAP = 6, RTAP = 64, OFILT = 5, FILT = 32;


public static class JVM extends CORE {
	public JVM() {
		setFlow(WBR.FLOW);
    }
}

public static class CPU extends CoreNative {
	@Override
	public native long alloc();
	public CPU() {
		setFlow(WBR.FLOW);
    }
}
public static class VHS extends CoreNative {
	@Override
	public native long alloc();
	public VHS() {
		setFlow(WBR.FLOW);
    }
}
public static class ICE extends CoreNative {
	@Override
	public native long alloc();
	public ICE() {
		setFlow(WBR.FLOW);
    }
}


public static class CORE extends Core {
	double p, dp;
	int ntap, nrpt;
	int nskip;		// input-only passes still due for the whole inputs of the last step
	float fscl, lfp, dpi;
	float[] dpia;
	boolean updn,bypass;
	int  gain;
	CxTapBuf vd;
	RomF2Di rft;
	CxFloat vi[], vs[], vo[];

	@Override
	public int init()
	{
		dp = 1.0; fscl = 1.0f; ntap = RTAP; nrpt = FILT;
		return 0;
	}

	public void setRatio(double ratio)
	{
		// A larger step gives fewer taps. Ratio 2 gives dp 0.5 and 64-2*2 = 60 taps; ratio 0.5
		// gives dp 2 and 48 taps.
		// Ratios of 1/8 and below leave no taps and are refused.
		dp = 1.0 / ratio; ntap = RTAP-2*d2i(ceil(4*dp)); upDate("dp");
		if(ntap <= 0) throw new MidasException("WBR ratio="+ratio+" leaves ntap="+ntap);
	}

	public void setGain(double dgain)
	{
		// Each 6 dB doubles the scale, so 12 gives 4.0.
		double scale = pow(2.0, dgain/6.0);
		fscl = d2f(scale);
		// fscl is refreshed on every call, but gain and the update change only when the value
		// differs.
		if(gain == dgain) return;
		gain = (byte)dgain;
		upDate("gain,fscl");
	}

	@Override
	public int set(String key, Value value)
	{
		if(isMatch(key,"D:RATIO")) setRatio(value.toD());
		else if(isMatch(key,"L:NTAP")) ntap = value.toL();
		else if(isMatch(key,"D:GAIN")) setGain(value.toD());
		else return super.set(key,value);
		return 0;
	}

	@Override
	public int get(String key, Value value)
	{
		if(isMatch(key,"L:GAIN")) value.fromL(gain);
		else if(isMatch(key,"L:NTAP")) value.fromL(ntap);
		else if(isMatch(key,"D:RATIO")) value.fromD(1.0/dp);
		else return super.get(key,value);
		return 0;
	}

	public void genFilt()
	{
		int nt = nrpt * ntap;
		// Taps are right-aligned in the RTAP-wide table, leaving the first joff columns unset.
		int joff = RTAP-ntap;
		// When decimating, the cutoff narrows by dp. It is divided by nrpt below because the
		// prototype spans nrpt phases.
		double fw = updn ? 0.9 : (0.9/dp);
		float[] ctap = new float[2*nt];
		firkais.generate(1,fw/nrpt,0.0,0.05/nrpt,80.0,ctap,nt,false);

		int i=0, j=0;
		for(; j<ntap; j++)
		for(int k=0; k<nrpt; k++, i+=2) {
			rft.set(k,j+joff,ctap[i]*nrpt);
			}

		// add guard tap on end, extrapolated from the last two taps
		rft.set(0,j+joff,(2.f*ctap[i-2]-ctap[i-4])*nrpt);

	}


	@Override
	public int open()
	{
		// setRatio must run before open, since both flags and the filter depend on dp.
		updn = (dp < 1.0);
		bypass = (dp == 1.0);

		rft = new RomF2Di(OFILT,OTAP,RTAP);
		vd = new CxTapBuf(OTAP,1,RTAP,-1);
		vi = new CxFloat[NP]; for(int i=0;i<NP;i++) vi[i] = new CxFloat();
		vo = new CxFloat[NP]; for(int i=0;i<NP;i++) vo[i] = new CxFloat();
		vs = new CxFloat[NP]; for(int i=0;i<NP;i++) vs[i] = new CxFloat();

		genFilt();
		dpi = d2f(dp);
		p = 0.0; lfp = 0.f; dpia = new float[NP];
		// These are per-lane phase offsets, so dp 0.5 gives 0, 0.5, 1.0, 1.5.
		for(int i=0;i<NP;i++) dpia[i]=dpi*i;
		System.out.printf(
"WBR dp=%f ntap=%d nrpt=%d spc=%d byp=%d\n",dp,ntap,nrpt,NP,bypass?1:0);
		return 0;
	}

	@Override
	public int process(Stream si, Stream so)
	{
		while(si.rok && so.wok)
		{
			boolean doin, doout;

			// When decimating and the phase has wrapped, or whole inputs of the step beyond one are
			// still due, this pass only reads input and p is not advanced.
			if(!updn && (nskip > 0 || !(d2f(p) >= lfp)))
			{
				doin = true; doout = false;
				if(d2f(p) >= lfp) nskip--;
				lfp = d2f(p);
				}	
			else {
				// When interpolating, input is read only if the phase wrapped since the last
				// output.
				doin = !updn || d2f(p) < lfp;
				doout = true;
				lfp = d2f(p);
				p=frac(p + dp);
				nskip = (int)dp - 1;
				}

			if(doin)
			{
			si.rdCIFA(vi,NP);
			for(int k=0; k<NP; k++) mulfc(fscl,vi[k],vs[k]);
			vd.loadA(vs,NP);
			}

			if(doout)
			{
			for(int j=0;j<NP;j++){
				float rp = mulfp2(lfp,2)+dpia[j];
				CxFloat fr = CxFloat.stk(); fr.x=0.f; fr.y=0.f;
				for(int i=0; i<RTAP; i++)
				{
					CxFloat fdi = CxFloat.stk();
					float ft = rft.getrN(rp,i);
					vd.get(i,fdi);
					fr.x += ft*fdi.x;
					fr.y += ft*fdi.y;
					}
				vo[j]=fr;
				}
			so.wrCFIA(vo,NP);
			}

		}
		return 0;
	}

	
	@Override
	public int close()
	{ return 0; }
} // CORE


} // WBR
