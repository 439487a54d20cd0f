/*
 * Filters network packets. Each call to process reads a packet length from the input stream and
 * inspects the Ethernet, IP and UDP header words held in the input buffer. A payload that is
 * selected (any Ethernet packet, or a UDP payload recognised as ICE, SDDS or VITA 49 with a
 * matching channel ID) is copied into the output buffer. ICMP, IGMP, ARP or other packets are
 * instead written whole to the output stream, behind a 64-bit status word. Settings arrive through
 * set before open, which derives flag bits and per-channel tables from them. Each factory variant
 * sets the same FLOW value.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class PKT2DAT extends CoreFactory
{
    public static class JVM extends CORE {
	public JVM() { setFlow(FLOW); }
    }
    /**
     * CPU, VHS and ICE declare only a native alloc, so their processing is native; only JVM runs
     * the Java CORE below.
     */
    public static class CPU extends CoreNative {
	public native long alloc();
	public CPU() { setFlow(CORE.FLOW); }
    }
    public static class VHS extends CoreNative {
	public native long alloc();
	public VHS() { setFlow(CORE.FLOW); }
    }
    public static class ICE extends CoreNative {
	public native long alloc();
	public ICE() { setFlow(CORE.FLOW); }
    }
    
    public static class CORE extends Core
    {
	public static final int FLOW = 3;
	public static final int IOCLKS = 2, SELFPACE = 2;
	public static final int PIPE = 0;

        /**
         * The names follow the same order as the PT_ constants below, from PT_AUTO to PT_VRTX.
         */
        public static final String pktList =
            "Auto,None,Eth,UDP,ICE,SDDS,VRT,VRTL,VRTW,VRTX";
	public static final int PT_AUTO = -1;	// Auto
	public static final int PT_NONE = 0;	// None
	public static final int PT_ETH  = 1;	// Ethernet
	public static final int PT_UDP  = 2;	// UDP
	public static final int PT_ICE  = 3;	// ICE
	public static final int PT_SDDS = 4;	// SDDS Packet
	public static final int PT_VRT  = 5;	// VITA 49
	public static final int PT_VRTL = 6;	// VITA 49
	public static final int PT_VRTW = 7;	// VITA 49
	public static final int PT_VRTX = 8;	// VITA 49

	/**
	 * RW and BW are passed to the Dma constructor in open; IPKTC is how many input packets are
	 * counted before a RES_IPKT status word is sent; NC is the number of channel slots.
	 */
	public static final int BW = 64, PIBW = 32, POBW = 64, RW = 14, IPKTC = 256, CW = 2;
	public static final int NC = 4;
	/**
	 * IP and ARP are compared with bits 31..16 of the header word at 16; ICMP, IGMP and UDP with
	 * bits 47..40 of the word at 24.
	 */
	public static final int IP = 8, ARP = 1544, ICMP = 1, IGMP = 2, TCP = 6, UDP = 17;
	
	/**
	 * These codes go into bits 19..16 of the status word written to the output stream.
	 */
	public static final int RES_IPKT = 1;
	public static final int RES_OPKT = 2;
	public static final int RES_ARP  = 3;
	public static final int RES_ICMP = 4;
	public static final int RES_IGMP = 5;
	public static final int RES_OTHER= 6;
	
	int pkty, myip, mcip, mcid, flags;
	int osel, ipkt, opkt, ic, nc;
	int[] mcips, mcids, osels;
	CoreComponent.Dma dma;
	
	/**
	 * Each recognised key updates one field and returns 0; any other key goes to Core. S:PT and
	 * L:PKTY both write pkty, so the later call wins.
	 */
	public int set(String key, CoreComponent.Value value) {
	    if (isMatch(key, "S:PT"))
		pkty = value.toList(pktList);
	    else if (isMatch(key, "L:PKTY"))
		pkty = value.toL();
	    else if (isMatch(key, "L:MYIP"))
		myip = value.toL();
	    else if (isMatch(key, "L:CHAN"))
		ic = value.toL();
	    else if (isMatch(key, "L:MCIP"))
		mcip = value.toL();
	    else if (isMatch(key, "L:MCID"))
		mcid = value.toL() & 0xFFFF;
	    else if (isMatch(key, "L:OSEL"))
		osel = value.toL();
	    else if (isMatch(key, "L:FLAGS"))
		flags = value.toL();
	    else
		return super.set(key, value);
	    return 0;
	}
	public int get(String key, CoreComponent.Value value) {
	    if (isMatch(key, "L:PKTY"))
		value.fromL(pkty);
	    else if (isMatch(key, "L:MYIP"))
		value.fromL(myip);
	    else if (isMatch(key, "L:MCIP"))
		value.fromL(mcip);
	    else if (isMatch(key, "L:MCID"))
		value.fromL(mcid);
	    else if (isMatch(key, "L:FLAGS"))
		value.fromL(flags);
	    else
		return super.get(key, value);
	    return 0;
	}
	/**
	 * Only the channel index, the channel count and the packet type are reset here; addresses and
	 * flags keep any values set earlier.
	 */
	public int init() {
	    ic = 0;
	    nc = 0;
	    pkty = PT_AUTO;
	    return 0;
	}
	/**
	 * Must follow set, because mcip, mcid and osel are copied into slot ic and flag bits are
	 * derived from pkty, mcip and mcid. Unused slots get an all-ones IP and ID 0xFFFF, so they
	 * hold no real address or ID.
	 */
	public int open() {
	    dma = new CoreComponent.Dma(RW, BW);
	    
	    mcips = new int[NC];
	    mcids = new int[NC];
	    osels = new int[NC];
	    for (int i=0; i<NC; ++i) {
		mcips[i] = 0xFFFFFFFF;
		mcids[i] = 0xFFFF;
		osels[i] = 0;
	    }
	    mcips[ic] = mcip;		// Multicast IP
	    mcids[ic] = mcid;		// SDDS channel ID or VITA 49 SOUID ID
	    osels[ic] = osel;		// Output select
	    // Flag bits are only ORed in and never cleared, so a second open keeps the bits set by the
	    // first.
	    if (pkty == PT_UDP)
		flags |= 0x01;		// Non-SDDS or ICE UDP payload
	    if (pkty == PT_ETH)
		flags |= 0x02;		// Ethernet transparent			
	    if (mcip == -1)
		flags |= 0x10;		// All multicast addresses
	    if (mcid == 0xFFFF)
		flags |= 0x20;		// All ID's

	    ipkt = 0;
	    opkt = 0;
	    return 0;
	}
	public int process(CoreComponent.Buffer bi, CoreComponent.Stream si, CoreComponent.Buffer bo, CoreComponent.Stream so) {
	    if (!si.rok)
		return 0;
	    // Flag bits map to: 0 all UDP payload, 1 all Ethernet, 2 clip, 4 any multicast, 5 any ID,
	    // 6 any IP, 7 other packets; bits 10..8 hold the clip size.
	    boolean alludp = getBit(flags, 0);
	    boolean alleth = getBit(flags, 1);
	    boolean doclip = getBit(flags, 2);
	    boolean anymc = getBit(flags, 4);
	    boolean anyid = getBit(flags, 5);
	    boolean anyip = getBit(flags, 6);
	    boolean othpkt= getBit(flags, 7);
	    
	    // PT_AUTO enables all three payload detectors, while a single type disables the other two;
	    // any pkty from PT_VRT upward counts as VITA 49.
	    boolean okICE = pkty == PT_AUTO || pkty == PT_ICE, okSDDS = pkty == PT_AUTO || pkty == PT_SDDS;
	    boolean okVRT = pkty == PT_AUTO || pkty >= PT_VRT, isBE, isNB, hasouid, hassid, isNone;

	    int reslen = 0, restyp = 0, length = 0, pktlen, udplen, ulen, ioff=0, ooff, sid=0, ihdr=0;
	    long by = 0, bx;

	    // Byte swapping is reset for every packet, and only the SDDS or VITA 49 branches turn it
	    // back on.
	    dma.setSwap(false);
	    pktlen = si.rdL();
	    ipkt++;
	    bx = bi.getX(16);
	    boolean isARP = getBits(bx,31,16) == ARP;
	    boolean isIP  = getBits(bx,31,16) == IP;
	    bx = bi.getX(24);
	    boolean isUDP = isIP && getBits(bx,47,40) == UDP;
	    boolean isICMP= isIP && getBits(bx,47,40) == ICMP;
	    boolean isIGMP= isIP && getBits(bx,47,40) == IGMP;
	    bx = bi.getX(32);
	    // The destination IP is the upper half of the word at 32, byte-swapped so it can be
	    // compared with myip and the multicast table.
	    int dest = bswap4(getBits(bx,63,32));		// Destination IP

	    boolean isme = dest == myip, ismc = dest == mcip;
	    // On a match, ic is left at the matching slot; otherwise it ends equal to nc.
	    for (ic=0; ic<nc; ++ic) {
		mcip = mcips[ic];
		ismc = dest == mcip;
		if (ismc)
		    break;
	    }

	    while (!si.rok);
	    pktlen = si.rdL();
	    // Only the first matching branch runs: Ethernet pass-through, then UDP payload, then the
	    // ICMP, IGMP, ARP and other responses.
	    if (alleth) {								// All ethernet
		// For example, clip bits 10..8 equal to 3 give 64 << 3 = 512.
		int dlen = (64 << getBits(flags,10,8));		// Clipping length
		length = (doclip) ? dlen : pktlen;
	    } else if (isUDP && (anymc || ismc)) {		// Any multicast or matching multicast IP
		bx = bi.getX(40);
		udplen = bswap2(getBits(bx,47,32));
		ioff = 0;
		// ihdr is the offset of the first payload word that the detectors read; ioff is the
		// payload header skipped after it, and ooff is extra length removed from the UDP length.
		ihdr = 48;
		ooff = 8;
		isNone = false;
		bx = bi.getX(ihdr);
		boolean isICE = okICE && getBits(bx,31,0) == 6776421;	// ICE packet signature
		boolean isSDDS= okSDDS && udplen == 0x440;
		boolean isVRT = okVRT && (getBits(bx,7,0) == 0x1C || getBits(bx,7,0) == 0x08 || getBits(bx,7,0) == 0x14);
		if (nc > 0)
		    mcid = mcids[ic];
		// In all-UDP mode no channel ID is read, so sid stays 0 and passes only when mcid is 0 or
		// anyid is set.
		if (alludp) {
		    ioff = 0;
		} else if (isICE) {
		    ioff = 64;
		    bx = bi.getX(ihdr+ 8);
		    sid = getBits(bx, 63, 48);		// Channel ID
		} else if (isSDDS) {
		    ioff = 56;
		    isNB = getBit(bx, 1);
		    bx = bi.getX(ihdr+48);
		    sid = getBits(bx, 63, 48);		// Channel ID
		    dma.setSwap(isNB);
		} else if (isVRT) {
		    // The copy start ioff is 20, 24 or 28 depending on the OUI and SID bits; for example,
		    // OUI present without SID gives 24.
		    if (getBit(bx, 2))				// "Source"/"No Source"
			ooff = 12;							// CID / Device ID
		    else
			ooff = 8;
		    hasouid = getBit(bx, 3);			// "OUI"
		    hassid  = getBit(bx, 4);			// "SID/No SID"			
		    ioff = (!hasouid) ? 20 : (!hassid) ? 24 : 28;
		    sid = bswap2(getBits(bx,63, 48));
		    bx = bi.getX(ihdr+8);
		    if (!hassid)
			sid = bswap2(getBits(bx,15,0));		// Overwrite SID with "remaining 16-bit Class Id"
		    // With no OUI, both isBE and isNB are true, so swapping is enabled.
		    isBE = (!hasouid) ? true : (hassid) ? getBit(bx, 32+22) : getBit(bx,22);
		    isNB = (!hasouid) ? true : (hassid) ? getBit(bx, 32+27) : getBit(bx,27);
		    dma.setSwap(isBE && isNB);
		} else {
		    isNone = true;
		}
		// For example, an SDDS packet with udplen 0x440 (1088) gives 1088 - 56 - 8 = 1024.
		ulen = udplen - ioff - ooff;
		boolean isid = sid == mcid;
			
		// Otherwise length stays 0, and nothing is written to the output buffer.
		if ((isid || anyid) && !isNone)
		    length = ulen;
		    
	    } else if ((isICMP) && (isme | anyip)) {
		System.out.printf("Got ICMP pktlen=%d\n",pktlen);	
		restyp = RES_ICMP;
		reslen = pktlen;
	    } else if ((isIGMP) && (isme | anyip)) {
		System.out.printf("Got IGMP pktlen=%d\n",pktlen);	
		restyp = RES_IGMP;
		reslen = pktlen;
	    } else if (isARP) {
		System.out.printf("Got ARP pktlen=%d\n",pktlen);	
		restyp = RES_ARP;
		reslen = pktlen;
	    } else if (othpkt) {
		restyp = RES_OTHER;
		reslen = pktlen;
	    }
	    
	    if (nc > 0)
		osel = osels[ic];
	    
	    // The copy starts only if the buffer was writable on entry. It then reserves length, waits
	    // for room, copies from ihdr+ioff to offset 0, syncs the DMA and commits with wnxt.
	    if ((length > 0) && bo.wok) {
		bo.setC(osel);
		bo.wokLen(length);
		while (!bo.wok);
		dma.b2b(bi, ihdr+ioff, bo, 0, length);
		dma.sync();
		bo.wnxt(length);
	    }

	    // Respond about selected packets
	    by = setBits(by, 63, 32, bswap4(myip));
	    by = setBits(by, 31, 20, 462L);

	    // The packet counter is reset only once the status word has been written; while the stream
	    // is full it keeps growing and is retried on the next packet.
	    if ((ipkt >= IPKTC) && so.wok) {
		by = setBits(by, 19,16, RES_IPKT);
		so.wrX(by);
		ipkt = 0;
	    }
	    // The status word is followed by reslen bytes of the packet, starting at offset 0.
	    if ((reslen > 0) && so.wok) {
		by = setBits(by, 19,16, restyp);
		by = setBits(by, 15, 0, reslen);
		so.wrX(by);
		dma.b2s(bi, 0, so, 0, reslen);
		dma.sync();
	    }
	    // The input buffer always advances by pktlen, whether or not anything was forwarded.
	    bi.rnxt(pktlen);
	    return 0;
	}
	public int close() {
	    return 0;
	}
    }
}
