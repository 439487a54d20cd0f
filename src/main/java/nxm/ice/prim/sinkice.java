/*
 * Reads elements from an input data file, or from a series of archived files, cuts them into ICE,
 * SDDS or VRT packets and sends them to a UDP socket, writes them to a file with or without a
 * 48-byte prefix per packet, or copies them into a DMA-mapped RAM file. open() reads the switches,
 * sizes the transfer, builds the packet handler and opens the chosen sink, and process() then
 * handles one transfer per call. Each call stamps time codes, byte-swaps or packs the data and
 * writes it, and advances the running time and element count used for realtime pacing. At end of
 * input it moves to the next archive file, wraps to the start, or stops.
 */
package nxm.ice.prim;

import nxm.ice.lib.ArchSFN;
import nxm.ice.lib.DevIce;
import nxm.ice.lib.ICEPacket;
import nxm.ice.lib.MDevIce;
import nxm.ice.lib.NetIO;
import nxm.ice.lib.SDDSPacket;
import nxm.ice.lib.VRTPacket;
import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Native;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

public class sinkice extends Primitive {
    private Data		data;
    private DataFile		hi,ho;
    private PacketHandler	pkh;
    private ICEPacket		opkh;
    private ICEPacket		ipkh;
    private VRTPacket		vpkh;
    private SDDSPacket		spkh;
    private NetIO		nio=new NetIO(true);
    private ArchSFN		asfn;
    private DevIce.DmaMap	map;
    private MDevIce		pic;

    private boolean		rt,wrap,skip,net,ram;
    private boolean		inputIsICE;
    private boolean		fromHdr;
    private boolean		swap2;
    private boolean		swap4;
    private double		tdelta;
    private double		tstart;
    private double		dout;
    private double		osize;
    private int			sock=0;
    private int			sink;

    /**
     * bxfer is payload bytes per packet, hxfer is header bytes, and txfer is trailer bytes, which
     * only VRT sets and is otherwise 0.
     */
    private int			bxfer,hxfer,txfer=0;
    private int			pt;
    private int			sid;
    private int			archsf;
    private long		pdata=0;
    private long		offset=0;
    private Time		time;
    private String		drep;
    private byte[]		prenet;
    /**
     * The codes number each list from 1 in list order.
     */
    public static String	ptList="ICE,SDDS,VRT,VRTL,VRTW,VRTX";
    public static int		ICE=1,SDDS=2,VRT=3,VRTL=4,VRTW=5,VRTX=6;
    public static String	pkthdrList="Strip,Copy,Attach,Detach";
    public static int		STRIP=1,COPY=2,ATTACH=3,DETACH=4;
    public static String	sinkList="Net,File,RtFile,DevIce,NetFile";
    public static int		NET=1,FILE=2,RTFILE=3,DEVICE=4,NETF=5;

    public int open() {
	sid=MA.getL("/SID",0);
	lossy=MA.getL("/LOSSY");
	wrap=MA.getState("/WRAP");
	rt=MA.getState("/RT");
	archsf=MA.getL("/ARCHSF",0);

	boolean	isPipe=MA.getS("IN").startsWith("_");
	if (isPipe) { wrap=false; archsf=0;}		// pipes can neither wrap nor be archived

	if (archsf!=0) {
	    if (archsf==1) archsf=-1;
	    String	fn=MA.getCS("IN");
	    asfn=new ArchSFN(this,fn,archsf);
	    hi=new DataFile(this,asfn.getSFN(),"","",0);
	} else
	    hi=MA.getDataFile("IN","1000","S#,C#",0);
	hi.open();
	opkh=(ICEPacket)hi.getPacketHandler();
	inputIsICE=opkh!=null;
	// When the input has its own ICE packet handler, its time codes are copied into each outgoing
	// ICE packet.
	fromHdr=inputIsICE;
	pt=MA.getState("/SDDS")?SDDS:ICE;
	pt=MA.getChoice("/PT",ptList,pt);
	drep=MA.getS("/REP",hi.getDataRep());

	ho=MA.getDataFile("OUT",hi,0);
	ho.setDataRep(drep);
	net=ho.getURL().startsWith("udp:");
	// The default sink is Net for a udp: output URL and File otherwise.
	sink=MA.getSelectionIndex("/SINK",sinkList,net?NET:FILE);

	bxfer=MA.getL("/PKTLEN",1024);
	if (net) bxfer=Math.min(bxfer,8192);
	// bxfer is recomputed from xfer so a packet holds whole elements: /PKTLEN 1024 with dbpe 6
	// gives xfer 170 and bxfer 1020.
	xfer=MA.getL("/TL",(int)(bxfer/hi.dbpe));
	bxfer=(int)(xfer*hi.dbpe);
	if (pt==ICE) {
	    pkh=ipkh=new ICEPacket();
	    ipkh.setFormat(hi.getFormat());
	    hxfer=64;
	} else if (pt==SDDS) {
	    pkh=spkh=new SDDSPacket();
	    spkh.setFormat(hi.getFormat());
	    hxfer=56;
	    // SDDS payload is fixed at 1024 bytes, so xfer is rounded up to whole packets and one read
	    // may be split into several packets.
	    xfer=(bxfer+1023)/1024*(int)(1024/hi.dbpe);
	    // From here bxfer is the per-packet payload, so 4096 bytes of 2-byte data reads 2048
	    // elements and sends 4 packets.
	    bxfer=1024;
	} else if (pt>=VRT&&pt<=VRTX) {
	    int flgs=drep.equals("IEEE")?VRTPacket.FLG_BIGE:0;
	    if (pt==VRTL) flgs|=VRTPacket.FLG_NOSID|VRTPacket.FLG_TRIM;
	    if (pt==VRTW) flgs|=VRTPacket.FLG_NOSID|VRTPacket.FLG_TRIM;
	    if (pt==VRTX) flgs|=VRTPacket.FLG_NOID|VRTPacket.FLG_CTX;
	    // /VRTFLAGS starts from the mask built above, so a user mask can replace these defaults.
	    flgs=MA.getOptionMask("/VRTFLAGS",VRTPacket.flagsList,flgs);
	    pkh=vpkh=new VRTPacket(hi.getFormat(),flgs);
	    vpkh.setSID(sid);
	    int bits=MA.getL("/BITS",0);
	    if (bits!=0) {
		vpkh.setBits(bits);
 		// Packed samples in whole 32-bit words, as the packet size counts them: bxfer=1024 with
 		// 12 bits gives xfer=672 and bxfer=1008.
 		xfer=MA.getL("/TL",(bxfer*8)/bits/32*32);
 		bxfer=(xfer*bits)/8;
	    }
	    vpkh.setBytes(bxfer);
	    // Header and trailer lengths are read only after the flags, bits and byte count are set.
	    hxfer=vpkh.getHeaderLength();
	    txfer=vpkh.getTrailerLength();
	}
	if (pt==SDDS||pt==VRTX||pt==VRTW) {
	    swap2=hi.bps==2;
	    swap4=hi.bps==4;
	}
	osize=hi.getSize();

	double atop=MA.getD("/ARCHTOP");
	double adur=MA.getD("/ARCHDUR");
	// Archive timing applies only in archive mode with a positive top. The output size then comes
	// from the duration: 10 seconds at an xdelta of 0.001 gives 10000 elements.
	if (asfn!=null&&atop>0) {
	    asfn.setTL(xfer);
	    setArchDur(adur);
	    setArchTop(atop);
	    osize=adur/hi.getXDelta();		// enough room, I hope
	}

	if (sink==NET) {
	    sock=nio.nioOpen(ho.getURL(),0,nio.OUTPUT|nio.UDP);
	    if (sock<=0) M.error("Could not open ICE formatted network stream URL="+ho.getURL());
	    // One native buffer is reused for every send. It holds the payload plus up to 64 header
	    // and trailer bytes.
	    pdata=nio.nioAlloc(bxfer+64);
	} else if (sink==NETF) {
	    // This must come after hxfer and bxfer are final, because the packed lengths are derived
	    // from them.
	    genprenet();
	    ho.setSize(osize);
	    ho.setPacketHandler(null);		// the capture holds its own prefixes and packet headers
	    ho.open();
	    } else if (sink==RTFILE) {
		ho.open(3);
		ram=ho.getURL().startsWith("ramd:");
		osize=ho.getSize();
		if (ram) {			// a really cheap way to get a DmaMap...
		    ho.setOutput(false);
		    pic=new MDevIce(MA,"ICEPIC,DEVNO=0,IOM=NONE,PM=NONE");
		    if (pic.open()<=0) M.error("Problem opening PIC device");
		    map=pic.mapFile(ho);
		    if (map==null) M.error("Problem mapping DMA memory");
		}
	    } else {
	    ho.setSize(osize);
	    // When both ends are ICE, the output uses the input's packet handler, so ipkh now refers
	    // to opkh.
	    if (pt==ICE&&inputIsICE) pkh=ipkh=opkh;
	    else ho.setPacketHandler(pkh);
	    ho.open();
	}
	// The buffer holds one transfer of xfer elements for each process() call.
	data=hi.getDataBuffer(xfer);

	tdelta=hi.getDelta();
	dout=0;
	tstart=0;
	time=hi.getTime();
	// Zero whole seconds is taken as no input time, so the clock's current time is used.
	if (time.getWSec()==0) time.fromCurrent();
	if (rt&&tdelta>=0.1) M.warning("Realtime with dt>0.1 ?");
	return 0;
    }

    /**
     * Returns -1 when not ready, 0 after a transfer, and 9 when input ends with no wrap or next
     * file.
     */
    public int process() {
	if (rt) {
	    // The clock starts only when a full transfer is buffered. Each later transfer is due at
	    // tstart+dout*tdelta, so with tdelta 0.001 and 2048 elements sent, the next read waits
	    // until 2.048 s after start.
	    if (tstart==0&&hi.avail()<xfer) return -1;
	    if (tstart==0) tstart=Time.current();
	    if (Time.current()<tstart+dout*tdelta) return -1;
	}
	int	n=hi.read(data);
	int bytes=(int)(n*ho.dbpe);

	// Only full transfers are output. A short read is warned about and discarded, zero means wait,
	// and a negative count means end of input.
	if (n==xfer) {
	    if (pt==ICE&&fromHdr) ipkh.setTC(opkh);
	    if (pt==ICE&&!fromHdr) ipkh.setTC(0,0,0.0,time.getWSec(),time.getFSec());
	    if (pt==VRT) vpkh.setTC(time.getWSec(),time.getFSec());
	    if (swap2) Convert.swap2(data.buf,0,bytes>>1);
	    if (swap4) Convert.swap4(data.buf,0,bytes>>2);
	    // The network sinks send the payload themselves, so /BITS packing is done here, as the
	    // packet handler's write does for the file sinks; the loops then step over packed bytes.
	    if (vpkh!=null&&(sink==NET||sink==NETF)) bytes=vpkh.pack(data.buf,0,bytes);


	    // A dropped transfer still advances the counters and time below, so receivers see gaps.
	    if (lossy<=0||!simdrop()) {
		if (sink==NET) {
		    // With bytes 4096 and bxfer 1024 this sends 4 datagrams, each header plus payload.
		    for (int i=0; i<bytes; i+=bxfer) {
			if (pt==ICE) {
			    Native.ja2p(ipkh.buf,0,pdata,0,hxfer);
			    Native.ja2p(data.buf,i,pdata,hxfer,bxfer);
			    nio.nioSend(sock,0,pdata,hxfer+bxfer,0);
			    ipkh.upCount();
			} else if (pt==SDDS) {
			    Native.ja2p(spkh.buf,8,pdata,0,hxfer);
			    Native.ja2p(data.buf,i,pdata,hxfer,bxfer);
			    nio.nioSend(sock,0,pdata,hxfer+bxfer,0);
			    spkh.upCount();
			} else if (pt>=VRT&&pt<=VRTX) {
			    // The VRT trailer lives after the header in vpkh.buf and is placed after the
			    // payload, so each send is still hxfer+bxfer bytes.
			    Native.ja2p(vpkh.buf,0,pdata,0,hxfer-txfer);
			    Native.ja2p(data.buf,i,pdata,hxfer-txfer,bxfer);
			    Native.ja2p(vpkh.buf,hxfer-txfer,pdata,hxfer-txfer+bxfer,txfer);
			    nio.nioSend(sock,0,pdata,hxfer+bxfer,0);
			    vpkh.upCount();
			}
		    }
		} else if (sink==NETF) {
		    for (int i=0; i<bytes; i+=bxfer) {
			ho.write(prenet,0,48);
			if (pt==ICE) {
			    ho.write(ipkh.buf,0,hxfer);
			    ho.write(data.buf,i,bxfer);
			    ipkh.upCount();
			} else if (pt==SDDS) {
			    ho.write(spkh.buf,8,hxfer);
			    ho.write(data.buf,i,bxfer);
			    spkh.upCount();
			} else if (pt>=VRT&&pt<=VRTX) {
			    ho.write(vpkh.buf,0,hxfer-txfer);
			    ho.write(data.buf,i,bxfer);
			    ho.write(vpkh.buf,hxfer-txfer,txfer);
			    vpkh.upCount();
			}
		    }
		} else if (sink==RTFILE&&ram) {
		    // The mapped RAM file is used as a ring; writing restarts at offset 0 when a transfer
		    // would pass the map end.
		    if (offset+bytes>map.bytes) offset=0;
		    // A map of 10000 bytes with offset 8192 and 4096 bytes to write restarts at offset 0.
		    long vaddr=map.getVirtualAddress(offset,bytes);
		    Native.ja2p(data.buf,0,vaddr,0,bytes);
		    offset+=bytes;
		} else
		    ho.write(data);
	    }
	    // For file sinks the counters advance once per transfer, not once per packet as in the
	    // network loops.
	    if (sink!=NET&&sink!=NETF) {
		if (pt==ICE&&!fromHdr) ipkh.upCount();
		if (pt==SDDS) spkh.upCount();
		if (pt==VRT) vpkh.upCount();
	    }
	    time.addSec(xfer*tdelta);
	    dout+=n;
	} else if (n>0) M.warning("Partial packet of "+n+" elements not output");
	  else if (n==0) return -1;
	  else {
	      // openNextFile returns false when the next file fails to open or the archive is at its
	      // top, and only then are wrap and stop considered.
	      if (archsf==0||!openNextFile(false)) {
		  if (wrap&&hi.isFile()) hi.seek(0.0);
		  else return 9;
	      }
	  }
	return 0;
    }

    public int close() {
	// net follows the udp: URL, not the /SINK choice.
	if (net) nio.nioClose(sock);
	if (pdata!=0) nio.nioFree(pdata);
	if (map!=null) map.close();
	if (pic!=null) pic.close();
	hi.close();
	ho.close();
	return 0;
    }

    /**
     * lcnt counts calls in cycles of 100 and the first loss calls of each cycle are dropped. loss
     * starts at 0 and rises by one each cycle, returning to 1 after lossy. With lossy 3 the first
     * 100 calls pass, then the cycles drop 1, 2, 3, 1, 2, 3 ... calls.
     */
    private int	lossy,loss,lcnt;		// for simulating dropped packets
    private boolean simdrop() {
	if (lossy<=0) return false;
	if (++lcnt>100) {
	    if (++loss>lossy) loss=1;
	    lcnt=1;
	}
	return lcnt<=loss;
    }

    public void setArchTop(double top) {
	if (archsf!=0&&top>=0.0) {
	    asfn.setTop(top);
	    // Replaces hi with the file at the archive's current index.
	    openNextFile(true);
	}
    }
    public void setArchDur(double dur) {
	if (archsf!=0&&dur>=0.0) {
	    asfn.setDur(dur);
	}
    }

    /**
     * Closes the current input and opens the file at the current index when reloading, or at the
     * next index otherwise.
     */
    private boolean openNextFile(boolean reload) {
	if (hi!=null&&hi.isOpen()) hi.close();
	int		index=reload?asfn.getIndex():asfn.nextIndex();
	String		sfn=asfn.getSFN(index);

	hi=new DataFile(this,sfn,"","",0);
	hi.open(128);
	if (!hi.isOpen) return false;
	if (asfn.isTop()) return false;
	return true;
    }
    /**
     * The prefix is 48 bytes written before each packet in the NetFile sink.
     */
    private void genprenet() {
	prenet=new byte[48];
	int srcport=MA.getL("/SRCPORT",7000);
	int dstport=MA.getL("/DSTPORT",7000);
	int srcaddr=MA.getL("/SRCADDR",0xc0a80001);
	int dstaddr=MA.getL("/DSTADDR",0xe0000001);
	// The lengths add 8 and then 20 bytes around header and payload: ICE with bxfer 1024 gives
	// udplen 1096 and iplen 1116.
	int udplen=8+hxfer+bxfer;
	int udpchk=0;
	int iplen=20+udplen;
	int ipchk=0;
	// These combine fixed upper bits with the low 32 or 23 bits of the configured addresses.
	long srcaddreth=0x1ce000000000L|(srcaddr&0xffffffffL);
	long dstaddreth=0x1005e000000L|(dstaddr&0x7fffffL);
	Convert.packX(prenet,0,0xd55555555555L);
	Convert.packX(prenet,6,dstaddreth<<16,(byte)'I');
	Convert.packX(prenet,12,srcaddreth<<16,(byte)'I');
	Convert.packI(prenet,18,(short)8);
	Convert.packL(prenet,20,0x45000000|iplen,(byte)'I');
	Convert.packL(prenet,24,0x8000,(byte)'I');
	Convert.packL(prenet,28,0x20110000|ipchk,(byte)'I');
	Convert.packL(prenet,32,srcaddr,(byte)'I');
	Convert.packL(prenet,36,dstaddr,(byte)'I');
	Convert.packL(prenet,40,srcport<<16|dstport,(byte)'I');
	Convert.packL(prenet,44,udplen<<16|udpchk,(byte)'I');
    }
}
