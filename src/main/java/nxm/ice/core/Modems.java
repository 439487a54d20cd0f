/*
 * Turns modulation, FEC and mapping names into codes, then builds the tables a modem needs from
 * those codes. getSymbolMap fills x/y constellation arrays indexed by symbol code, using getMap or
 * getMapXY to choose each point's code. getFECLUT calls genLUT to fill encoder and puncture tables
 * and to return a packed header word. getFrameSize reads that header, searches for a symbol count
 * that fits whole puncture periods and whole words, and packs the result into one int. getFrameAWG
 * and getFrameFEC unpack that int.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreCommon;

/**
 * Inherits findListItem, coscf, sincf and ones from CoreCommon; all four are called unqualified.
 */
public class Modems extends CoreCommon implements Modefs {

 // 4-bit symbol codes for MAP_BRGCBT, indexed by grid position
 public static final long mapBT = 3631889515600001775L;

 /**
  * Returns findListItem's result, which is negative for an unknown name; the message is printed
  * and the caller still receives that value.
  */
 public static int getModID(String mt) {
	int mop = findListItem(modList, mt);
	
	if(mop < 0)
	 System.out.printf("Unknown MOD type=%s\n", mt);
	
	return mop;
 }

 public static int getFecID(String ft) {
	int fop = findListItem(fecList, ft);
	
	if(fop < 0)
	 System.out.printf("Unknown FEC type=%s\n", ft);
	
	return fop;
 }

 public static int getMapID(String mt) {
	int mop = findListItem(mapList, mt);
	
	if(mop < 0)
	 System.out.printf("Unknown MAP type=%s\n", mt);
	
	return mop;
 }

 /**
  * Unknown or non-grid ids, including every PSK and FSK code, fall to 1.
  */
 public static int getGridSF(int mid) {
	int gsf;
	
	switch(mid) {
	 case MT_16APSK:
	 case MT_16QAM:
	  gsf = 2;
	  break;
	 case MT_32APSK:
	 case MT_32QAM:
	  gsf = 3;
	  break;
	 case MT_64APSK:
	 case MT_64QAM:
	  gsf = 4;
	  break;
	 case MT_128QAM:
	  gsf = 6;
	  break;
	 case MT_256QAM:
	  gsf = 8;
	  break;
	 case MT_512QAM:
	  gsf = 12;
	  break;
	 case MT_1024QAM:
	  gsf = 16;
	  break;
	 default:
	  gsf = 1;
	  break;
	}
	
	return gsf;
 }

 /**
  * The default covers CW, OQPSK, both pi/4 variants and unknown ids as well, so any of them
  * reports 2 bits.
  */
 public static int getBitsPerSym(int mid) {
  int bps;
	
  switch(mid) {
   case MT_FSK:
   case MT_BPSK:
    bps = 1;
    break;
   case MT_16PSK:
   case MT_16APSK:
   case MT_16QAM:
    bps = 4;
    break;
   case MT_32APSK:
   case MT_32QAM:
    bps = 5;
    break;
   case MT_64APSK:
   case MT_64QAM:
    bps = 6;
    break;
   case MT_8PSK:
    bps = 3;
    break;
   case MT_128QAM:
    bps = 7;
    break;
   case MT_256QAM:
    bps = 8;
    break;
   case MT_512QAM:
    bps = 9;
    break;
   case MT_1024QAM:
    bps = 10;
    break;

   case MT_QPSK:
   case MT_4FSK:
   default:
    bps = 2;
    break;
  }
	
  return bps;
 }

 /**
  * iO is bits per symbol and ib the symbol count. For MAP_BNRGC the upper half is reversed first:
  * with iO=2, symbol 2 becomes 3 and 3 becomes 2. Every code at or above MAP_BRGC then applies the
  * Gray step, so 5 (101) maps to 7 (111). MAP_LINEAR returns isym unchanged.
  */
 public static int getMap(int mop, int iO, int isym) {
	int ib = 1 << iO;
	int hb = ib / 2;
	int omap = isym;

	if(mop==MAP_BNRGC && isym >= hb)
	 isym = ((ib - 1) - isym) + hb;
	
	if(mop >= MAP_BRGC)
	 omap = isym ^ (isym >> 1);
	
	return omap;
 }

 /**
  * iO here is bits per axis. The x code fills the high iO bits and the y code the low ones, so
  * iO=2 gives a 4-bit code.
  */
 public static int getMapXY(int mop, int iO, int isymx, int isymy) {
	int ib = 1 << iO;
	int omap;
	
	if(mop == MAP_BRGCIX || mop == MAP_BRGCIXY)
	 isymx = (ib - 1) - isymx;
	
	if(mop == MAP_BRGCIY || mop == MAP_BRGCIXY)
	 isymy = (ib - 1) - isymy;

	int imx = isymx, imy = isymy;

	if(mop >= MAP_BRGC)
	 imx = isymx ^ (isymx >> 1);
	
	if(mop >= MAP_BRGC)
	 imy = isymy ^ (isymy >> 1);

	omap = (imx << iO) | imy;

	// MAP_BRGCBT discards the Gray result and takes a nibble of mapBT at grid index (x<<iO)|y.
	// With iO=2, x=1 and y=2, the index is 6 and the shift is 24. A 64-bit table holds only 16
	// nibbles, which suits iO=2.
	if(mop == MAP_BRGCBT) {
	 omap = (int)(mapBT >> (((isymx << iO) | isymy) << 2)) & 0xF;
	}
	
	return omap;
 }

 /**
  * Fills xsyms/ysyms indexed by symbol code and returns bits per symbol, or 0 for an unknown
  * modulation. Angles are given in turns. M only matters for FSK, because the QAM branch
  * overwrites it.
  */
 public static int getSymbolMap(int modid, int mop, double aa, double a1, int M, float[] xsyms, float[] ysyms) {
	int O; float aa2;
	int monID = 0;
	
	O = 0;
	// A negative map code defaults to Gray coding.
	if(mop < 0) mop = MAP_BRGC;
	// CW returns early after writing 1024 points evenly around the circle, each offset by half a
	// bin.
	if(modid == MT_CW) {
	 O = 10; // 1024 pt LUT
	 aa2 = (float)aa * 0.707f;

	 for(int k = 0; k < 1024; k++) {
	  double ang = (k + 0.5) / 1024.0;
	  xsyms[k] = aa2 * coscf(ang);
	  ysyms[k] = aa2 * sincf(ang);
	 }
	 
	 return O;
	}
	// FSK writes phase ramps interleaved with stride 16: code 0 at indices 0, 16, 32… advances
	// 0.5*a1/M turns per step, and code 1 at 1, 17, 33… goes the other way. The arrays need room
	// for index 16*(2M-1)+1.
	if(modid == MT_FSK) {
	 O = 1;
	 aa2 = (float)aa * 0.707f;
	 for(int ii = 0; ii < M * 2; ii++) {
	  double ang1 = 0.5 * a1 * ii / M;
	  int k = 0 + ii * 16;
	  xsyms[k] = aa2 * coscf(ang1);
	  ysyms[k] = aa2 * sincf(ang1);
	 }
	 for(int ii = 0; ii < M * 2; ii++) {
	  double ang1 = -0.5 * a1 * ii / M;
	  int k = 1 + ii * 16;
	  xsyms[k] = aa2 * coscf(ang1);
	  ysyms[k] = aa2 * sincf(ang1);
	 }

	 return O;
	}
	else if(modid == MT_4FSK) {
	 O = 2;
	 aa2 = (float)aa * 0.707f;
	 for(int ii = 0; ii < M * 2; ii++) {
	  double ang1 = 0.5 * a1 * ii / M;
	  int k = 0 + ii * 16;
	  xsyms[k] = aa2 * coscf(ang1);
	  ysyms[k] = aa2 * sincf(ang1);
	 }
	 for(int ii = 0; ii < M * 2; ii++) {
	  double ang1 = -0.5 * a1 * ii / M;
	  int k = 1 + ii * 16;
	  xsyms[k] = aa2 * coscf(ang1);
	  ysyms[k] = aa2 * sincf(ang1);
	 }
	 for(int ii = 0; ii < M * 2; ii++) {
	  double ang1 = 1.5 * a1 * ii / M;
	  int k = 2 + ii * 16;
	  xsyms[k] = aa2 * coscf(ang1);
	  ysyms[k] = aa2 * sincf(ang1);
	 }
	 for(int ii = 0; ii < M * 2; ii++) {
	  double ang1 = -1.5 * a1 * ii / M;
	  int k = 3 + ii * 16;
	  xsyms[k] = aa2 * coscf(ang1);
	  ysyms[k] = aa2 * sincf(ang1);
	 }

	 return O;
	}
	else if(modid == MT_BPSK) {
	 O = 1;
	 aa2 = (float)aa * 0.707f;

	 for(int k = 0; k < 2; k++) {
	  // (k+0.25)/2 puts the two points at 1/8 and 5/8 turn. Unlike CW and FSK, this branch falls
	  // through to the final return.
	  double ang = (k + 0.25) / 2.0;
	  monID = getMap(mop, O, k);
	  xsyms[monID] = aa2 * coscf(ang);
	  ysyms[monID] = aa2 * sincf(ang);
	 }
	}
	else if(modid >= MT_QPSK && modid <= MT_OQPSK ||
	 modid >= MT_1P4QPSK && modid <= MT_3P4QPSK) {
	 
	 O = 2;
	 aa2 = (float)aa * 0.707f;

	 for(int k = 0; k < 4; k++) {
	  double ang = (k + 0.5) / 4.0;
	  monID = getMap(mop, O, k);
	  xsyms[monID] = aa2 * coscf(ang);
	  ysyms[monID] = aa2 * sincf(ang);
	 }
	}
	else if(modid == MT_8PSK) {
	 O = 3;
	 aa2 = (float)aa * 0.707f;

	 for(int k = 0; k < 8; k++) {
	  double ang = (k + 0.5) / 8.0;
	  monID = getMap(mop, O, k);
	  xsyms[monID] = aa2 * coscf(ang);
	  ysyms[monID] = aa2 * sincf(ang);
	 }
	}
	else if(modid == MT_16PSK) {
	 O = 4;
	 aa2 = (float)aa * 0.707f;

	 for(int k = 0; k < 16; k++) {
	  double ang = (k + 0.5) / 16.0;
	  monID = getMap(mop, O, k);
	  xsyms[monID] = aa2 * coscf(ang);
	  ysyms[monID] = aa2 * sincf(ang);
	 }
	}
	else if(modid == MT_16APSK) {
	 // 4 inner points at radius r0 plus 12 outer points at aa2. For k<4 the inner-ring angle
	 // replaces the default one, so k=4 starts the outer ring at 0.5/12 turn.
	 O = 4;
	 aa2 = (float)aa * 0.75f;
	 float r0 = aa2 * 0.38910508f;
        for(int k = 0; k < 16; k++)
	 {
	  double ang = (k - 3.5d) / 12.0, rad;
	  
	  if(k < 4) {
	   ang = (k + 0.5d) / 4.0;
	   rad = r0;
	  }
	  else
	   rad = aa2;
	  
	  monID = getMap(mop, O, k);
	  xsyms[monID] = (float)(rad * coscf(ang));
	  ysyms[monID] = (float)(rad * sincf(ang));
	 }
	}
	else if(modid == MT_32APSK) {
	 O = 5;
	 // Rings of 4, 12 and 16 points. The outer ring (k-15)/16 starts at 1/16 turn with no
	 // half-step offset.
	 aa2 = (float)aa * 0.83333333f;
	 float r1 = aa2 * 0.58837205f;
	 float r0 = aa2 * 0.23255813f;
        for(int k = 0; k < 32; k++)
	 {
	  double ang, rad;
	  
	  if(k < 4) {
	   ang = (k + 0.5) / 4.0;
	   rad = r0;
	  }
	  else if(k < 16) {
	   ang = (k - 3.5) / 12.0;
	   rad = r1;
	  }
	  else {
	   ang = (k - 15) / 16.0;
	   rad = aa2;
	  }
	  
	  monID = getMap(mop, O, k);
	  xsyms[monID] = (float)(rad * coscf(ang));
	  ysyms[monID] = (float)(rad * sincf(ang));
	 }
	}
	else if(modid == MT_64APSK) {
	 // Rings of 4, 12, 20 and 28 points, which total 64.
	 O = 6;
	 aa2 = (float)aa * 0.875f;
	 float r2 = aa2 * 0.75471693f;
	 float r1 = aa2 * 0.47735846f;
	 float r0 = aa2 * 0.18867923f;
        for(int k = 0; k < 64; k++)
	 {
	  double ang, rad;

	  if(k < 4) {
	   ang = (k + 0.5) / 4.0;
	   rad = r0;
	  }
	  else if(k < 16) {
	   ang = (k - 3.5) / 12.0;
	   rad = r1;
	  }
	  else if(k < 36) {
	   ang = (k - 15.5) / 20.0;
	   rad = r2;
	  }
	  else {
	   ang = (k - 35.5) / 28.0;
	   rad = aa2;
	  }

	  monID = getMap(mop, O, k);
	  xsyms[monID] = (float)(rad * coscf(ang));
	  ysyms[monID] = (float)(rad * sincf(ang));
	 }
	}
	else // QAM
	{
	 // O is total bits and M the points per axis. An unknown id leaves M=0 and O=0, so the loops
	 // write nothing and 0 is returned.
	 switch(modid) {
	  case MT_16QAM:
	   O = 4;
	   M = 4;
	   break;
	  case MT_32QAM:
	   O = 5;
	   M = 6;
	   break;
	  case MT_64QAM:
	   O = 6;
	   M = 8;
	   break;
	  case MT_128QAM:
	   O = 7;
	   M = 12;
	   break;
	  case MT_256QAM:
	   O = 8;
	   M = 16;
	   break;
	  case MT_512QAM:
	   O = 9;
	   M = 24;
	   break;
	  case MT_1024QAM:
	   O = 10;
	   M = 32;
	   break;
	  default:
	   M = 0;
	   break;
	 }
	 // With aa=1 and M=4, the step is 0.5 and a0 is -0.75, giving levels -0.75, -0.25, 0.25 and
	 // 0.75 on each axis.
	 aa2 = 2.0f * (float)aa / M; // step size (2 * scale / M)
	 float a0 = -(float)aa + aa2 / 2.0f; // offset origin
        for(int i = 0; i < M; i++)
	 {
	  for(int j = 0; j < M; j++)
	  {
	   // cross constellations drop the grid corners
	   if(modid == MT_32QAM && (i < 1 || i > 4) && (j < 1 || j > 4))
		continue;
	   if(modid == MT_128QAM && (i < 2 || i > 9) && (j < 2 || j > 9))
		continue;
	   if(modid == MT_512QAM && (i < 4 || i > 19) && (j < 4 || j > 19))
		continue;
		
	   // For odd O (the cross shapes), monID is a plain counter from 0 in row-major order that
	   // skips the dropped corners. For even O, the ++ below is overwritten on the next pass.
	   if(O % 2 == 0) // do mapping across dimensions for even O
	    monID = getMapXY(mop, O / 2, i, j);
	   xsyms[monID] = a0 + i * aa2;
	   ysyms[monID] = a0 + j * aa2;
	   monID++;
	  } // loop j
	 } // loop i
	}
	
	return O;
   }

 /**
  * Packs a 3-bit label: b0 in bit 0, b1 in bit 1, and bit 1 of imdx in bit 2.
  */
 public static int tcm(int b0, int b1, int imdx) {
	int b2 = (imdx >> 1) & 1; // bit #2
        return b0 | (b1 << 1) | (b2 << 2);
 }
 
 /**
  * Bit k of the result is bit k XOR bit k-1 of int_s, with bit -1 taken as 0. For O=3 and
  * int_s=110, the result is 010.
  */
 public static int diff(int O, int int_s)
 {
  int int_c = 0, int_p = 0, int_d = 0;
  
  for(int k = 0; k < O; k++) {
   int_p = int_c;
   int_c = (int_s >> k) & 1;
   int_d |= (int_c ^ int_p) << k;
  }
  
  return int_d;
 }
 
 // FEC LOOKUP TABLE AND PUNCTURE FLAGS

 public static int genLUT(int fecE, int polA, int polB, boolean diffO,
	int feci, int feco, int punc, int pinv, int polout[], int punout[]) {
	int i, imax, probmask, mpunc;

	// For V27, feci=1 and fecE=7, so imax=128 and probmask=127. For passthrough, imax is 2^feci.
	if(fecE == 0)
	 imax = 1 << feci;
	else
	 imax = 1 << (feci + fecE - 1);
	probmask = imax - 1;

	mpunc = punc - 1;
	if(mpunc < 0) mpunc = 0;

	if(polout != null)
	for(i = 0; i < imax; i++)
	{
	 int ix = diffO ? diff(fecE, i) : i;
	 int p0 = ones(ix & polA, fecE) & 1;
	 int p1 = ones(ix & polB, fecE) & 1;
	 // Selector 0 gives all feco bits set for odd i and 0 otherwise. For REP2 (pinv=0, feco=2),
	 // input 1 becomes 11 and input 0 becomes 00.
	 int pi = (i % 2 == 1) ? (1 << feco) - 1 : 0;
	 int pm = (p0 << 1) | p1;
	 int p0x = p0 | 0x100;
	 int p1x = p1 | 0x100;
	 int pmx = tcm(p0, p1, i);

	 for(int pr = 0; pr < punc; pr++)
	 {
	  // For example, pinv=0x213 gives phase 0 selector 3 (both bits, p0 high), phase 1 selector 1
	  // (p0 only) and phase 2 selector 2 (p1 only). Selectors 1 and 2 set 0x100, and 7 takes the
	  // tcm label.
	  int pp = (pinv >> (4 * pr)) & 0xF;
	  polout[(pr << 9) | i] = (short)((fecE == 0) ?
	   (i & probmask) : (pp == 0) ? pi :
	  (pp == 1) ? p0x : (pp == 2) ? p1x :
	  (pp == 3) ? pm : (pp == 7) ? pmx : pi);
	 }

	}
	
	if(punout != null)
	for(int pi = 0; pi < punc; pi++)
	{
	 int pp = (pinv >> (4 * pi)) & 0xF;
	 // Selector 2 maps to 9, selector 1 to 10, and any other selector to 0.
	 punout[pi] = (pp == 2) ? 9 : (pp == 1) ? 10 : 0;
	}
	
	// feci<<0=Ib,feco<<8=Ob,probmask<<16=feblk-1,punc-1<<28
	return (mpunc << 28) | (probmask << 16) | (feco << 8) | feci;
 }


 /**
  * With null arrays only the header word is computed, which is how getFrameSize uses it.
  */
 public static int getFECLUT(int fecid, int[] fecLUT, int[] punLUT ) {
	int ioo = 0;
	
	switch(fecid)
	{
	 // An unrecognized id gets an 8-bit-in, 8-bit-out passthrough header and table.
	 default:
	  System.out.printf("Unsupported FEC alg=%d\n", fecid);
	  ioo = genLUT(0, 0, 0, false, 8, 8, 1, 0, fecLUT, punLUT);
	  break;
	 case FEC_NONE:
	  ioo = genLUT(0, 0, 0, false, 1, 1, 1, 0, fecLUT, punLUT);
	  break;
	 case FEC_REP2:
	  ioo = genLUT(1, 1, 0, false, 1, 2, 1, 0, fecLUT, punLUT);
	  break;
	 case FEC_REP3:
	  ioo = genLUT(1, 1, 0, false, 1, 3, 1, 0, fecLUT, punLUT);
	  break;

	case FEC_V27:
	case FEC_V27P12:
	 ioo = genLUT(7, V27PA, V27PB, false, 1, 2, 1, 0x3, fecLUT, punLUT);
	 break;

	case FEC_V27P23:
	 ioo = genLUT(7, V27PA, V27PB, false, 1, 2, 2, 0x13, fecLUT, punLUT);
	 break;

	case FEC_V27P34:
	 ioo = genLUT(7, V27PA, V27PB, false, 1, 2, 3, 0x213, fecLUT, punLUT);
	 break;

	case FEC_V27P45:
	 ioo = genLUT(7, V27PA, V27PB, false, 1, 2, 4, 0x1113, fecLUT, punLUT);
	 break;

	case FEC_V27P56:
	 ioo = genLUT(7, V27PA, V27PB, false, 1, 2, 5, 0x21213, fecLUT, punLUT);
	 break;

	case FEC_V27P67:
	 ioo = genLUT(7, V27PA, V27PB, false, 1, 2, 6, 0x212113, fecLUT, punLUT);
	 break;

	case FEC_V27P78:
	 ioo = genLUT(7, V27PA, V27PB, false, 1, 2, 7, 0x2121113, fecLUT, punLUT);
	 break;

	case FEC_V29:
	case FEC_V29P12:
	 ioo = genLUT(9, V29PA, V29PB, false, 1, 2, 1, 0x3, fecLUT, punLUT);
	 break;

	case FEC_V29P23:
	 ioo = genLUT(9, V29PA, V29PB, false, 1, 2, 2, 0x13, fecLUT, punLUT);
	 break;

	case FEC_V29P34:
	 ioo = genLUT(9, V29PA, V29PB, false, 1, 2, 3, 0x113, fecLUT, punLUT);
	 break;

	case FEC_V29P45:
	 ioo = genLUT(9, V29PA, V29PB, false, 1, 2, 4, 0x1213, fecLUT, punLUT);
	 break;

	case FEC_V29P56:
	 ioo = genLUT(9, V29PA, V29PB, false, 1, 2, 5, 0x21123, fecLUT, punLUT);
	 break;

	case FEC_V29P67:
	 ioo = genLUT(9, V29PA, V29PB, false, 1, 2, 6, 0x211213, fecLUT, punLUT);
	 break;

	case FEC_V29P78:
	 ioo = genLUT(9, V29PA, V29PB, false, 1, 2, 7, 0x1121213, fecLUT, punLUT);
	 break;

	 // Trellis Coded
	 case FEC_TCM:
	 case FEC_TCM23:
	 // Both TCM codes use the V27 taps on a differentially coded state, with 2 bits in and 3 bits
	 // out.
	 ioo = genLUT(7, V27PA, V27PB, true, 2, 3, 1, 0x7, fecLUT, punLUT);
	 break;

	}

	return ioo;
 }

 public static int getFrameSize(int modid, int fecid, int ibits, int minsym) {
	int bps = getBitsPerSym(modid);
	int fnum, fdom, fpktlen, iom, iper, oper, punc, iperp, operp, mask;
	
	// The header carries punc-1 in its top nibble, hence the increment below.
	iom = getFECLUT(fecid, null, null);
	iper = (iom >>  0) & 0xFF;
	oper = (iom >>  8) & 0xFF;
	mask = (iom >> 16) & 0xFFF;
	punc = (iom >> 28) & 0xF;
	punc++;
	iperp = iper * punc;
	// Output bits per puncture period: each phase after the first drops one output bit. For
	// V27P34, oper=2 and punc=3 give 4 bits out per 3 in.
	operp = oper + (punc - 1) * (oper - 1);
	
	// find valid FrameSize for new FEC conversion
	for(fnum = minsym; fnum > 30; fnum--)
	{
	 fdom = fnum * bps;
	 if(fdom % operp == 0)
	 {
	  fpktlen = ((fdom / operp) * iperp); // reverse FEC
	  if(fpktlen % ibits == 0) break; // word-alignment test
	 }
	}
	
	if(fnum != minsym)
	 System.out.printf("RFP Frame: ask=%d use=%d\n", minsym, fnum);

	if(fnum < 32)
	 System.out.printf("Problem finding frame size for bps=%d word=%d feci=%d feco=%d punc=%d\n",
	  bps, ibits, iper, oper, punc);

	// The 4-bit fields need iper, oper, punc and bps to be at most 15, and fnum must fit in 16
	// bits. punc is stored as the full count, not count-1.
	return (oper << 28) | (iper << 24) | (punc << 20) | (bps << 16) | fnum;
 }
 
 /**
  * Unknown names yield negative ids, which fall to the 2-bit and passthrough defaults.
  */
 public static int getFrameFor(String modt, String fect, int iword, int ihsym) {
  int modid = getModID(modt);
  int fecid = getFecID(fect);
  
  return getFrameSize(modid, fecid, iword, ihsym);
 }
 
 public static int getFrameAWG(int fsz) { return fsz & 0xFFFF; }

 /**
  * Returns the number of puncture periods times punc. This equals the decoded bit count only when
  * iper is 1; the 96-symbol QPSK V27P34 frame gives 48*3=144.
  */
 public static int getFrameFEC(int fsz) {
	int fnum  = (fsz >>  0) & 0xFFFF;
	int bps   = (fsz >> 16) & 0xF;
	int punc  = (fsz >> 20) & 0xF;
	int iper  = (fsz >> 24) & 0xF;
	int oper  = (fsz >> 28) & 0xF;
	int iperp, operp, fdom;
	
	iperp = iper * punc;
	operp = oper + (punc - 1) * (oper - 1);
	fdom  = fnum * bps;

	return (fdom / operp) * (iperp / iper);
 }

}
