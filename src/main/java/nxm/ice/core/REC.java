/*
 * Decodes a stream of received symbols into bits. Each symbol is passed through unchanged, handed
 * to a Viterbi component, or decoded through a lookup table (rlut) built from an FEC encoder table
 * by formLUT; the table path can also descramble. open settles the FEC, scrambler and format
 * choices into the flgs bits and builds the table, so it must run before process. process loops
 * while input is readable and output is writable, and keeps its decoder state between calls. The
 * error count is published through errors.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class REC extends CoreFactory
{
	public static final int FLOW = 1;
	/**
	 * NLUT = 1 << 14 = 16384 table entries; MO = 9 bits of shift state; MP = 12 puts the puncture
	 * regions above every (bi << MO) | shft index.
	 */
	public static final int IFMT=2, OFMT=2, BW=32, MO=9, MP=12, OLUT=14, NLUT=1<<OLUT;

	public static class JVM extends CORE {
		public JVM() { setFlow(REC.FLOW); }
	}
	public static class CPU extends CoreNative {
		public native long alloc();
		public CPU() { setFlow(REC.FLOW); }
	}
	public static class VHS extends CoreNative {
		public native long alloc();
		public VHS() { setFlow(REC.FLOW); }
	}
	public static class ICE extends CoreNative {
		public native long alloc();
		public ICE() { setFlow(REC.FLOW); }
	}
	
	public static class CORE extends Core implements Modefs
	{
		public int errors;
		
		/**
		 * flgs bits: 0 bypass, 1 framed, 2 scrambled, 3 Viterbi, 4 three-bit soft input, 5
		 * four-bit soft input.
		 */
		int alg, len, mod, scr, fmt, shft, mask, mfr, ifr, ipunc, mpunc, errs, omask, vflg;
		int[] pflgs, rlut;
		int ilen, olen, flgs, scrc, scrv;
		CoreComponent.Viterbi vit;
		int[] ilenbs;

		
		/**
		 * This clears or sets only bit 0; open then forces alg to FEC_NONE.
		 */
		public void setBypass(boolean onoff) {
			if (onoff) flgs |= 0x01; else flgs &= 0xFFFFFFFE;
		}
		public void setLength(int length) { len = length; }
		public void formLUT(int fec) {
			int bi, bo, score0, score1, score2, score3, iom;
			int[] elut = new int[NLUT];
			// iom packs olen in bits 7..0, ilen in 15..8, the state mask in 27..16 and the last
			// puncture index in 31..28.
			iom = Modems.getFECLUT(fec, elut, pflgs);
			olen  = (iom >>  0) & 0xFF;
			ilen  = (iom >>  8) & 0xFF;
			mask  = (iom >> 16) & 0xFFF;
			mpunc = (iom >> 28) & 0x0F;
			// An ilen of 1 gives 2 patterns, 2 gives 4, and anything larger gives 8.
			int ni= (ilen < 2) ? 2 : (ilen < 3) ? 4 : 8;
			// For each of the 512 shift states and ni input patterns, the input is XORed with the
			// encoder output of each candidate symbol; a result of zero means an exact match.
			for (shft=0; shft<(1<<MO); ++shft) {
				for (bi = 0; bi<ni; ++bi) {
					score0 = bi^elut[(shft << olen)&mask | 0];
					score1 = bi^elut[(shft << olen)&mask | 1];
					score2 = bi^elut[(shft << olen)&mask | 2];
					score3 = bi^elut[(shft << olen)&mask | 3];
					errs = 0;
					if (olen == 2) {
						// With two-bit output, the first exact match is chosen; if none matches,
						// bo falls to 3 and one error is counted.
						bo = (score0 == 0) ? 0 : (score1 == 0) ? 1 : (score2 == 0) ? 2 : 3;
				        if ((score0 != 0) && (score1 != 0) && (score2 != 0) && (score3 != 0))
				        	errs++;
					} else {
						// A tie picks 0. For example, bi = 2 against encoder outputs 3 and 2 gives
						// scores 1 and 0, so bo = 1 with no error.
						bo = (score1 < score0) ? 1 : 0;
						if ((score0 != 0) && (score1 != 0))
							errs++;
						// At punctured positions the entry is keyed by a single input bit, in the
						// 1<<MP and 2<<MP regions.
						if (score0 == 0)
							rlut[(1<<MP) | ((bi>>0)&0x01)<<MO | (shft << 0)] = bo;
						if (score1 == 0)
							rlut[(1<<MP) | ((bi>>0)&0x01)<<MO | (shft << 0)] = bo;
						if (score0 == 0)
							rlut[(2<<MP) | ((bi>>1)&0x01)<<MO | (shft << 0)] = bo;
						if (score1 == 0)
							rlut[(2<<MP) | ((bi>>1)&0x01)<<MO | (shft << 0)] = bo;
					}
					// With bi at most 7, the index is at most (7 << 9) | 511 = 4095, below the 1
					// << MP puncture regions. The error flag goes in bit 3 and the symbol in the
					// low bits.
					rlut[(bi << MO) | shft] = (errs << 3) | bo;
				}
			}
		}
		public int init() {
			alg = 0;
			len = 0;
			// A negative scr tells open to choose the scrambler itself.
			scr = -1;
			fmt = 0;
			errs= 0;
			flgs= 0;
			vflg= 16;
			errors = 0;
			return 0;
		}
		public int set(String key, CoreComponent.Value value) {
			if (isMatch(key, "S:ALG"))
				alg = value.toList(fecList);
			else if (isMatch(key, "S:FEC")) 
				alg = value.toList(fecList);
			else if (isMatch(key, "S:MOD"))
				mod = value.toList(modList);
		    else if (isMatch(key, "S:SCR"))
		    	scr = value.toList(scrList);
		    else if (isMatch(key, "L:LEN"))
		    	len = value.toL();
		    else if (isMatch(key, "S:FMT"))
		    	fmt = value.toList(fmtList);
		    else if (isMatch(key, "L:VFLG"))
		    	vflg= value.toL();
		    else if (isMatch(key, "L:ERRS"))
		    	errors = value.toL();
			else
				return super.set(key, value);
			return 0;
		}
		public int get(String key, CoreComponent.Value value) {
			if (isMatch(key, "L:ALG"))
				value.fromL(alg);
			else if (isMatch(key, "L:SCR"))
				value.fromL(scr);
		    else if (isMatch(key, "L:LEN"))
		    	value.fromL(len);
		    else if (isMatch(key, "L:ERRS"))
		    	value.fromL(errors);
			else
				return super.get(key, value);
			return 0;
		}
		/**
		 * The order matters here. Bypass forces FEC_NONE before the scrambler default is chosen,
		 * raw formats override both, and formLUT must set olen before omask is built from it.
		 */
		public int open() {
			int bpw = Modems.getBitsPerSym(mod);
			if ((flgs & 0x01) != 0) alg = FEC_NONE;	// Bypass FEC
			if (scr < 0) scr = (alg == FEC_NONE) ? SCR_LRS : SCR_NONE;
			if (fmt >= FMT_RAWIQ) {	// Raw Data
				alg = FEC_NONE;
				scr = SCR_NONE;
			}
			vit = new CoreComponent.Viterbi();
			pflgs = new int[8];
			rlut = new int[NLUT];
			formLUT(alg);
			ifr = ipunc = shft = errs = 0;
			omask = (1<<olen)-1;
			if (fmt == FMT_AUTO)		// Auto: Hard if Bypass FEC else Soft
				fmt = (alg == FEC_NONE) ? FMT_HARD : FMT_SOFT;
			if (scr > SCR_LRS) {
				flgs |= 0x04;
				if (alg == FEC_NONE) {
					ilen = olen = 1;
				}
			}
			// With no FEC and no scrambler beyond SCR_LRS, data is passed through as 32-bit words.
			if ((alg == FEC_NONE) && (scr <= SCR_LRS)) {
				flgs |= 0x01;
				olen = ilen = 32;
			}
			// With framing on, ifr cycles from 0 to len-1, and at 0 the shift state and the
			// descrambler are cleared.
			if (len > 0) {
				flgs |= 0x02;
				mfr= len - 1;
			}
			if ((fmt == FMT_VHARD) || (fmt == FMT_VSOFT))
				flgs |= 0x08;
	        if ((fmt == FMT_SOFT) || (fmt == FMT_VSOFT))
				flgs |= (bpw > 8) ? 0x10 : 0x20;
	        if (((fmt == FMT_SOFT) || (fmt == FMT_VSOFT)) && (alg == FEC_NONE))
	        	System.out.printf("Error: Soft decision path without FEC not coded\n");
	        // vflg gains 1 or 2 for soft input, 4 for TCM and 8 for scrambling, on top of the 16
	        // set in init.
	        if (getBit(flgs, 4)) vflg |= 1;
	        if (getBit(flgs, 5)) vflg |= 2;
	        if ((alg == FEC_TCM || alg == FEC_TCM23)) vflg |= 4;
	        if (scr > SCR_LRS) vflg |= 8;
	        ilenbs = new int[8];
	        // Maps a symbol count to the bits to read; for example, 2 symbols of 4-bit soft input
	        // read 8 bits. Only indices 0..3 are filled.
	        for (int i=0; i<4; ++i)
	        	ilenbs[i] = (getBit(flgs, 5)) ? (i*4) : (getBit(flgs, 4)) ? (i*3) : i;
			return 0;
		}
		public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
            int bi, rluts, ilut, bihd, itest, scr0, scrv0, ilena, ilenb, pflg, vo=0;
            boolean reframe, soft4, soft3, softx, bypass, framed, scramb, viterb;
            bypass = getBit(flgs, 0);
            framed = getBit(flgs, 1);
            scramb = getBit(flgs, 2);
            viterb = getBit(flgs, 3);
            soft3  = getBit(flgs, 4);
            soft4  = getBit(flgs, 5);
            softx  = getBit(flgs, 4) || getBit(flgs, 5);
			while ((si.rok) && (so.wok)) {
                // Puncture flags cycle through pflgs[0..mpunc], and bit 3 of each shortens that
                // symbol's input by one.
                pflg = pflgs[ipunc];
				ipunc= (ipunc >= mpunc) ? 0 : ipunc+1;
				ilena= ilen - getBits(pflg,3,3);						// Input length
				ilenb= (softx && !bypass) ? ilenbs[ilena] : ilena;
				bi   = si.rdBits(ilenb);
                if (bypass)
                	so.wrBits(olen, bi);
                else if (viterb) {
                	vo = vit.process(bi, pflg, vflg);
                	System.out.printf("Viterbi bi=%x pflg=%x vflg=%x vo=%x olen=%d\n", bi, pflg, vflg, vo, olen);
                	// A Viterbi result is written only when bit 3 of vo is set.
                	if (getBit(vo,3)) so.wrBits(olen, vo);
                } else {
                	reframe = framed && (ifr==0);
                	ifr = (ifr == mfr) ? 0 : ifr+1;
                	itest= reframe ? 0 : mask;
                	bihd = soft4 ? IN2P(bi) : soft3 ? IO2P(bi) : getBits(bi, 2, 0);
                	// Puncture bits 1..0 select the table region, the input pattern sits above MO,
                	// and the state bits are masked to zero on reframe.
                	ilut = (getBits(pflg, 1, 0) << MP) | (bihd << MO) | (getBits(shft,MO-1,0) & itest);
                	rluts= rlut[ilut];
                	shft = ((shft << olen) & itest) | (rluts & omask);
                	errs+= getBits(rluts, 3, 3);
                	// scr0 combines bits 3 and 20 of the history register with a 1 when the run
                	// counter scrc reaches 31. scrc restarts whenever bits 1 and 9 differ.
                	scr0 = reframe ? 0 : getBits(scrv, 3, 3) ^ getBits(scrv, 20, 20) ^ ((scrc==31) ? 1 : 0);	// Descramble
                	scrc = reframe ? 0 : (getBit(scrv, 1) != getBit(scrv, 9)) ? 0 : (scrc+1);
                	scrv = (reframe ? 0 : (scrv << 1)) | (getBits(shft, 0, 0) << 1);
                	scrv0= getBits(shft, 0, 0) ^ scr0;
                	so.wrBits(olen, scramb ? scrv0 : shft);
                }
			}
			// errs is never reset in process, so errors holds the total since open.
			errors = errs;
		    return 0;
		}
	    public int poll() {
	    	getVars("errors");
	        return 0;
	    }
		public int close() {
			if (alg != FEC_NONE)
				System.out.printf("Decode FEC type=%d punc=%d errors=%d\n", alg, mpunc+1, errors);
			return 0;
		}
	}
}
