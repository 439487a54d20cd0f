/*
 * Shared constant tables for the modem code. Each comma-separated name list is followed by a run
 * of integer codes in the same order as its names. Modems looks up modulation, FEC and mapping
 * names in these lists and switches on the codes. RFP, FEC and scrambler codes start at 0,
 * modulation and mapping codes start at 1, and format codes start at -1 for Auto.
 */
package nxm.ice.core;

/**
 * Implemented by Modems, which uses every constant here without qualification.
 */
public interface Modefs {

 public final static String rfpList = "NONE,ICE,FR1K,DVBS,DVBS2,DVBS2X,GSM";
 public final static int RFP_NONE = 0;
 public final static int RFP_ICE = 1;
 public final static int RFP_FR1K = 2;
 public final static int RFP_DVBS = 3;
 public final static int RFP_DVBS2 = 4;
 public final static int RFP_DVBS2X = 5;
 public final static int RFP_GSM = 6;

 /**
  * Code ranges matter downstream: getSymbolMap treats codes 5 to 8 as one QPSK family and sends
  * any code it does not name to its QAM branch.
  */
 public final static String modList = "CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM";
 public final static int MT_CW = 1;
 public final static int MT_FSK = 2;
 public final static int MT_4FSK = 3;
 public final static int MT_BPSK = 4;
 public final static int MT_QPSK = 5;
 public final static int MT_OQPSK = 6;
 public final static int MT_1P4QPSK = 7;	// pi/4-QPSK
 public final static int MT_3P4QPSK = 8;	// 3pi/4-QPSK
 public final static int MT_8PSK = 9;
 public final static int MT_16PSK = 10;
 public final static int MT_16APSK = 11;	// QPSK+12PSK rings
 public final static int MT_32APSK = 12;
 public final static int MT_64APSK = 13;
 public final static int MT_16QAM = 14;
 public final static int MT_32QAM = 15;
 public final static int MT_64QAM = 16;
 public final static int MT_128QAM = 17;
 public final static int MT_256QAM = 18;
 public final static int MT_512QAM = 19;
 public final static int MT_1024QAM = 20;

 /**
  * V27 variants use a 7-bit encoder register and V29 variants a 9-bit one, and each P suffix
  * selects a puncture pattern in Modems.getFECLUT. V27 and V27P12, V29 and V29P12, and TCM and
  * TCM23 share one table each. Codes without a case there fall to an 8-bit passthrough table.
  */
 public final static String fecList = "NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23";
 public final static int FEC_NONE = 0;
 public final static int FEC_REP2 = 1;
 public final static int FEC_REP3 = 2;
 public final static int FEC_HAM74 = 3;
 public final static int FEC_HAM84 = 4;
 public final static int FEC_HAM128 = 5;
 public final static int FEC_GLY2412 = 6;
 public final static int FEC_SD2216 = 7;
 public final static int FEC_SD3932 = 8;
 public final static int FEC_SD7264 = 9;
 public final static int FEC_V27 = 10;
 public final static int FEC_V27P12 = 11;
 public final static int FEC_V27P23 = 12;
 public final static int FEC_V27P34 = 13;
 public final static int FEC_V27P45 = 14;
 public final static int FEC_V27P56 = 15;
 public final static int FEC_V27P67 = 16;
 public final static int FEC_V27P78 = 17;
 public final static int FEC_V29 = 18;
 public final static int FEC_V29P12 = 19;
 public final static int FEC_V29P23 = 20;
 public final static int FEC_V29P34 = 21;
 public final static int FEC_V29P45 = 22;
 public final static int FEC_V29P56 = 23;
 public final static int FEC_V29P67 = 24;
 public final static int FEC_V29P78 = 25;
 public final static int FEC_V39 = 26;
 public final static int FEC_V615 = 27;
 public final static int FEC_TCM = 28;
 public final static int FEC_TCM23 = 29;

 /**
  * Order matters: getMap and getMapXY Gray-code every value at or above MAP_BRGC, and getMapXY
  * tests the inversion codes individually.
  */
 public final static String mapList = "LINEAR,BRGC,BNRGC,BRGCIX,BRGCIY,BRGCIXY,BRGCBT";
 public final static int MAP_LINEAR = 1;
 public final static int MAP_BRGC = 2;
 public final static int MAP_BNRGC = 3;
 public final static int MAP_BRGCIX = 4;
 public final static int MAP_BRGCIY = 5;
 public final static int MAP_BRGCIXY = 6;
 public final static int MAP_BRGCBT = 7;

 public final static String scrList = "NONE,LRS,V35,IES";
 public final static int SCR_NONE = 0;
 public final static int SCR_LRS  = 1;
 public final static int SCR_V35  = 2;
 public final static int SCR_IES  = 3;

 public final static String fmtList = "Auto,None,Hard,Soft,VHard,VSoft,RawIQ,VRaw";
 public final static int FMT_AUTO  = -1;
 public final static int FMT_NONE  = 0;
 public final static int FMT_HARD  = 1;
 public final static int FMT_SOFT  = 2;
 public final static int FMT_VHARD = 3;
 public final static int FMT_VSOFT = 4;
 public final static int FMT_RAWIQ = 5;
 public final static int FMT_VRAW = 6;

 /**
  * Tap masks that genLUT ANDs with the encoder state: 0x6D and 0x4F fit the 7-bit V27 register,
  * and 0x1AF and 0x11D fit the 9-bit V29 register.
  */
 public final static int V27PA = 0x6D;
 public final static int V27PB = 0x4F;
 public final static int V29PA = 0x1AF;
 public final static int V29PB = 0x11D;

 public final static int frameSync = 0x518D2E82;
 public final static int soft34bpw = 8;
}
