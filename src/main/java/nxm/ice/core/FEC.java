/*
 * Encodes a bit stream through a forward-error-correction lookup table, optionally scrambling and
 * framing it first. open gets the table elut and a packed word holding input width, output width,
 * shift mask and puncture period from Modems.getFECLUT, picks a default scrambler and sets flgs
 * bit 0 for bypass, bit 1 for framing and bit 2 for scrambling. process reads ilen bits at a time
 * and either copies them through or shifts them into shft and emits the table entry for the
 * current puncture phase and shift state. Keys must be set before open.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class FEC extends CoreFactory {
	
	public static final int FLOW	= 1;

	public static final int IFMT	= 2;				// input data format
	public static final int OFMT	= 2;				// output data format
	public static final int BW		= 32;				// Bus Width for streaming component inputs and outputs
	public static final int	MO		= 9;				// Path order (Constraint length = MO + 1)
	public static final int OLUT	= 12;				// Bits to specify output LUT bits
	public static final int NLUT	= (1 << OLUT);		// Number of LUT entries (2^OLUT)
	
	public static class JVM extends CORE {
		public JVM() { setFlow(FEC.FLOW); }
	}

	public static class CPU extends CoreNative {
		@Override public native long alloc();
		public CPU() { setFlow(FEC.FLOW); }
	}
	
	public static class VHS extends CoreNative {
		@Override public native long alloc();
		public VHS() { setFlow(FEC.FLOW); }
	}

	public static class ICE extends CoreNative {
		@Override public native long alloc();
		public ICE() { setFlow(FEC.FLOW); }
	}

	public static class CORE extends Core implements Modefs {

	int				alg, len, scr, polyA, polyB, shft, mask, mfr, ifr, punc, ipunc, mpunc, errs;
	int[]			elut;
	int 			ilen, olen, flgs, scrc, scrv;
	
    public void setLength(int length) {
        len 		= length;
    }	

	@Override
    public int init() {
		len		= 0;
		mfr		= 0;
		alg 	= 0;		// algorithm
		// A negative scr tells open to choose a default scrambler.
		scr		= -1;
        return 0;
    }

	@Override
    public int set(String key, CoreComponent.Value value) {
    	if (isMatch(key, "S:ALG"))  			
    		alg		= value.toList(fecList);
    	else if (isMatch(key, "S:FEC"))  			
    		alg		= value.toList(fecList);
    	else if (isMatch(key, "S:SCR"))  			
    		scr		= value.toList(scrList);
    	else if (isMatch(key, "L:LEN"))  			
    		len		= value.toL();
    	else if (isMatch(key, "L:VFLG"))  			;
    	else if (isMatch(key, "L:ERRS"))  			
    		errs	= value.toL();
    	else {
    		return super.set(key, value);
    	}
        return 0;
    }

	@Override
    public int get(String key, CoreComponent.Value value) {
    	if (isMatch(key, "L:ALG"))  			
    		value.fromL(alg);
    	else if (isMatch(key, "L:LEN"))  			
    		value.fromL(len);
    	else if (isMatch(key, "L:SCR"))  			
    		value.fromL(scr);
    	else if (isMatch(key, "L:ERRS"))  			
    		value.fromL(errs);
    	else {
    		return super.get(key, value);
    	}
        return 0;
    }

	@Override
    public int open() {
		elut							= new int[NLUT];		
		int iom							= Modems.getFECLUT(alg, elut, null);
		
		// The packed word holds ilen in bits 0-7, olen in bits 8-15, the shift mask in bits 16-27
		// and the puncture period in bits 28-31.
		ilen							= (iom >> 0)  & 0xff;
		olen							= (iom >> 8)  & 0xff;
		mask							= (iom >> 16) & 0xfff;
		mpunc							= (iom >> 28) & 0xf;
		ifr								= shft = ipunc = scrv = flgs = 0;


		if (scr < 0) {
			// Uncoded data defaults to SCR_LRS; coded data defaults to no scrambling.
			scr							= (alg == FEC_NONE) ? SCR_LRS : SCR_NONE;		// default scram on uncoded
		}
		
		// The scrambling path uses only bit 0 of each read, so uncoded data drops to one bit in
		// and one out.
		if (scr > SCR_LRS) {
			flgs 						|= 4;								
			if (alg == FEC_NONE) {
				olen					= 1;
				ilen					= 1;
			}
		}

		// Uncoded data without the bit scrambler is copied through 32 bits at a time.
		if (alg == FEC_NONE && scr <= SCR_LRS) {				// bypass FEC
			flgs 						|= 1;								
			olen						= 32;
			ilen						= 32;
		}
		
		if (len > 0) {
			flgs 						|= 2;								
			// ifr counts reads 0..mfr, so each frame is len reads long.
			mfr 						= len - 1;
		}
		
		return 0;
    }

	@Override
    public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
		boolean bypass		= getBit(flgs, 0);
		boolean framed		= getBit(flgs, 1);
		boolean scramb		= getBit(flgs, 2);

		while (si.rok && so.wok) {
				        	
			int bi 			= si.rdBits(ilen);
			
			if (bypass) {
				so.wrBits(olen, bi);			// mask included in olen
			} else {
				
				// At the first read of each frame the shift register and scrambler state restart
				// from zero.
				boolean reframe =  (framed && ifr == 0);
				ifr 			= (ifr == mfr) ? 0 : ifr + 1;

				int imask		= (reframe) ? 0 : mask;
				// The new bit is input bit 0 XOR scrambler bits 3 and 20, plus an extra flip when
				// scrc reaches 31.
				int scrv0		= getBits(bi, 0, 0) ^ ((reframe) ? 0 : getBits(scrv, 3, 3) ^ getBits(scrv, 20, 20) ^ (scrc == 31 ? 1 : 0));			
				// scrc counts consecutive reads where scrambler bits 1 and 9 match and restarts at
				// 0 when they differ or a frame begins.
				scrc 			= (reframe) ? 0 : (getBit(scrv, 1) != getBit(scrv,9)) ? 0 : scrc + 1;
				scrv 			= ((scrv0 << 1) | ((reframe) ? 0 : (scrv << 1)));
		        int bix			= (scramb) ? scrv0 : bi;
				// Keeps only the bits the encoder remembers, using a zero mask at frame start.
				shft 			= ((shft << ilen) & imask) | bix;		// mask base on framing then force mask on
				
				// The puncture phase sits above the 9 shift-state bits; ipunc cycles 0..mpunc.
				int ilut		= (ipunc << 9) | shft;
				ipunc 			= (ipunc >= mpunc) ? 0 : ipunc + 1;
				int olut		= elut[ilut];
				
				// Bits 7..0 of the entry are the code bits; bit 8 set means one bit is punctured,
				// so olen 2 writes 1 bit.
				so.wrBits(olen - getBits(olut, 8, 8), getBits(olut, 7, 0));
			}		
		}
            
        return 0;
        
	}

	@Override
    public int close() {
        return 0;
    }
}
}
