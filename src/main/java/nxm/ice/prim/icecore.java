/*
 * Runs a named core over a file. open builds the core, opens the input and output files and sizes
 * the queues; process moves one round of data through the core; close shuts the core and both
 * files. Two flows are handled. A packet core gets fixed-size frames in a Buffer, with one length
 * word pair per frame in a Stream. A stream core is fed and drained through core.load and
 * core.unload on two Streams. process returns 0 while data moves, -1 when nothing moved, and 9
 * once the input has ended and nothing moved.
 */
package nxm.ice.prim;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class icecore extends Primitive {
    private Core		core;
    private DataFile		hi,ho;
    private CoreComponent.Buffer	bi,bo;
    private CoreComponent.Stream	si,so;
    private boolean		eof;
    private int			pktlen;
    private int			pending;

    public int open() {
	core=Core.forName(MA.getS("NAME"),MA);
	String keys=MA.getCS("/KEYS");
	if (keys.length()>0) core.setKeyFile(keys,false);
	core.open();

	hi=MA.getDataFile("IN","","",0);
	hi.open();
	// The output takes the input's format unless /OFMT gives the core's own, e.g. CI for AWG.
	ho=MA.getDataFile("OUT","",MA.getS("/OFMT",hi.getFormat()),0);
	ho.setOutput(true);
	ho.open();
	core.setFormats(hi.getFormat(),ho.getFormat());

	// The queues count bytes; the widths are the bits the core reads from its input (/IBW) and
	// writes to its output (/OBW) at a time, e.g. /IBW=128 for the four samples WBR reads.
	int size=MA.getL("/TL",16384);
	int ibw=MA.getL("/IBW",32), obw=MA.getL("/OBW",128);
	// Native registration is used only when the core's halo.impl is above 0.
	boolean useNative=core.halo.impl>0;
	if (core.halo.flow==CoreFactory.PACKET) {
	    // Frames of /PKTLEN bytes in the input Buffer, two words (the second the frame length) per
	    // frame in the input Stream; the output Stream takes the core's reports, which go nowhere.
	    pktlen=MA.getL("/PKTLEN",1136);
	    bi=core.getBuffer(size,8,8);
	    bo=core.getBuffer(size,8,8);
	    si=new CoreComponent.Stream(size,32,64,useNative);
	    so=new CoreComponent.Stream(size,64,64,useNative);
	} else {
	    si=new CoreComponent.Stream(size,ibw,ibw,useNative);
	    so=new CoreComponent.Stream(size,obw,obw,useNative);
	}
	return 0;
    }

    public int process() {
	boolean moved;
	if (core.halo.flow==CoreFactory.PACKET) {
	    int n=eof?0:bi.load(hi);
	    // pending counts the loaded bytes that have not yet been announced as frames.
	    if (n<0) eof=true;
	    else pending+=n;
	    moved=n>0;
	    // e.g. pending 2300 with pktlen 1136 writes two frame descriptors and leaves 28; each
	    // descriptor puts pktlen in both 32-bit words.
	    for (; pending>=pktlen&&si.wok; pending-=pktlen) si.wrX((long)pktlen<<32|pktlen);
	    // The core takes one frame per call; the output Buffer is emptied after each, so it always
	    // has room for the next payload.
	    for (; si.rok; moved=true) {
		core.process(bi,si,bo,so);
		bo.unload(ho);
	    }
	} else {
	    // Once the input has ended, load is no longer called, but the core still runs to drain
	    // what is queued.
	    int n=eof?0:core.load(si,hi);
	    if (n<0) eof=true;
	    // Through process(Buffer,Buffer), which hands a stream core's Streams to process(Stream,Stream).
	    core.process((CoreComponent.Buffer)si,so);
	    int m=core.unload(so,ho);
	    moved=n>0||m>0;
	}
	if (moved) return 0;
	// With nothing moved, -1 asks for another call unless the input has ended, in which case 9 is
	// returned.
	return eof?9:-1;
    }

    public int close() {
	core.close();
	hi.close();
	ho.close();
	return 0;
    }
}
