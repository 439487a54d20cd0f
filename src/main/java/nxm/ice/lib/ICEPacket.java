package nxm.ice.lib;

import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Time;

/**
 *A class to read/write ICE packetized data. Each packet is a 64-byte header followed by the data;
 *all header fields are little-endian:
 *<pre>
 *  0 int    keyword 6776421
 *  4 int    packet count
 *  8 int    data bytes per packet (set by the first write through the handler)
 * 12 char2  data format, e.g. CI
 * 14 short  channel
 * 16 int    time code offset, in elements into the packet
 * 20 int    time code status
 * 24 double time code adjustment in seconds
 * 32 double time code whole seconds
 * 40 double time code fractional seconds
 * 48        spare, zero
 *</pre>
 */
public class ICEPacket implements PacketHandler {
	private static final int KEYWORD=6776421;
	private static final int O_COUNT=4;
	private static final int O_BYTES=8;
	private static final int O_FORMAT=12;
	private static final int O_CHAN=14;
	private static final int O_TCOFF=16;
	private static final int O_TCSTAT=20;
	private static final int O_TCADJ=24;
	private static final int O_TCWSEC=32;
	private static final int O_TCFSEC=40;
	private static final int TC_BYTES=32;		// bytes of time code fields from O_TCOFF
	private static final byte REP=(byte)'E';	// header rep, little-endian

	public byte[] buf=new byte[64];

	private int count;							// packet count
	private Framer fr=new Framer(buf,0,64,0);

/**
 *Creates a packet handler; the data bytes per packet come from the first write or the file read.
 */
public ICEPacket() {
	Convert.packL(buf,0,KEYWORD,REP);
}

/**
 *Sets the data format, e.g. "CI".
 */
public void setFormat(String format) {
	buf[O_FORMAT]=(byte)format.charAt(0);
	buf[O_FORMAT+1]=(byte)format.charAt(1);
}

/**
 *Copies the time code of another packet.
 */
public void setTC(ICEPacket p) {
	System.arraycopy(p.buf,O_TCOFF,buf,O_TCOFF,TC_BYTES);
}

/**
 *Sets the time code.
 * @param tcoff element of the packet the time code belongs to
 * @param tcstat time code status
 * @param tcadj adjustment to add to the time code, in seconds
 * @param wsec whole seconds
 * @param fsec fractional seconds
 */
public void setTC(int tcoff,int tcstat,double tcadj,double wsec,double fsec) {
	Convert.packL(buf,O_TCOFF,tcoff,REP);
	Convert.packL(buf,O_TCSTAT,tcstat,REP);
	packD(O_TCADJ,tcadj);
	packD(O_TCWSEC,wsec);
	packD(O_TCFSEC,fsec);
}

private void packD(int off,double value) {
	Convert.packX(buf,off,Double.doubleToLongBits(value),REP);
}

private double unpackD(int off) {
	return Double.longBitsToDouble(Convert.unpackX(buf,off,REP));
}

/**
 *Increments the packet count by one and sets it in the packet.
 */
public void upCount() {
	Convert.packL(buf,O_COUNT,++count,REP);
}

public void open(DataFile df) {
	setFormat(df.getFormat());
	fr.open(df);
	// On input the packet size and count come from the first packet header.
	if(df.isInput) {
		fr.plen=Convert.unpackL(buf,O_BYTES,REP);
		count=Convert.unpackL(buf,O_COUNT,REP);
	}
}

public void close(DataFile df) {
}

public void seek(DataFile df,double boffset) {
	fr.seek(df,boffset);
}

public int read(DataFile df,byte[] buf,int boff,int bytes,long lbuf) {
	return fr.read(df,buf,boff,bytes,lbuf);
}

public int write(DataFile df,byte[] buf,int boff,int bytes,long lbuf) {
	// The first write sets the data bytes of every packet.
	if(fr.plen==0) {
		fr.plen=bytes;
		Convert.packL(this.buf,O_BYTES,bytes,REP);
	}
	return fr.write(df,buf,boff,bytes,lbuf);
}

public String getConfiguration(DataFile df) {
	return "ICE";
}

/**
 *Keeps the headers in the data file; ICE packets have no detached header file.
 */
public void setFileName(DataFile df,FileName filename) {
}

public double packetToDataOffset(DataFile df,double boffset) {
	return fr.packetToDataOffset(boffset);
}

public boolean hasHeader() {
	return fr.rhdrs>0;
}

public String listHeader() {
	return "ICE-Packet"+
	" Count="+Convert.unpackL(buf,O_COUNT,REP)+
	" Chan="+Convert.unpackI(buf,O_CHAN,REP)+
	" Bytes="+Convert.unpackL(buf,O_BYTES,REP)+
	" Format="+(char)buf[O_FORMAT]+(char)buf[O_FORMAT+1]+
	" TC="+new Time(unpackD(O_TCWSEC),unpackD(O_TCFSEC)).toString(12);
}

/**
 * Reads and writes a data file as packets of a header followed by a fixed number of data bytes,
 * for ICEPacket and SDDSPacket. Reads and writes keep their own offsets in the current packet,
 * so one handler serves an input file and an output file at the same time.
 */
static class Framer {
	byte[] hbuf;								// buffer holding the header
	int hoff;									// offset of the header in hbuf
	int hlen;									// header bytes
	int plen;									// data bytes per packet
	int rpoff;									// offset in the packet being read
	int wpoff;									// offset in the packet being written
	int rhdrs;									// packet headers read by the last read

	Framer(byte[] hbuf,int hoff,int hlen,int plen) {
		this.hbuf=hbuf;
		this.hoff=hoff;
		this.hlen=hlen;
		this.plen=plen;
	}

	/** On input reads the first header into hbuf and goes back to the start. */
	void open(DataFile df) {
		if(df.isInput) {
			rpoff=0;
			df.io.seek(0);
			df.io.read(hbuf,hoff,hlen);
			df.io.seek(0);
		} else {
			wpoff=0;
		}
	}

	/** Seeks to a data byte offset; mid-packet this skips the packet header too. */
	void seek(DataFile df,double boffset) {
		long npkt=(long)(boffset/plen);
		int poff=(int)(boffset-npkt*plen);
		if(df.isInput) rpoff=poff;
		else wpoff=poff;
		// With 64 header and 1024 data bytes, data offset 2148 is file offset 2*1088+64+100.
		df.io.seek(npkt*(hlen+plen)+(poff>0 ? hlen+poff : 0));
	}

	/** Reads data bytes, taking a header into hbuf at each packet start; -1 at end. */
	int read(DataFile df,byte[] buf,int boff,int bytes,long lbuf) {
		int done=0;
		rhdrs=0;
		while(done<bytes) {
			if(rpoff==0) {
				if(df.io.read(hbuf,hoff,hlen)<hlen) break;
				rhdrs++;
			}
			int nb=Math.min(bytes-done,plen-rpoff);
			nb=(buf!=null ? df.io.read(buf,boff+done,nb) : df.io.read(lbuf,boff+done,nb));
			if(nb<=0) break;
			done+=nb;
			rpoff=(rpoff+nb)%plen;
		}
		return (done>0 ? done : -1);
	}

	/** Writes data bytes, putting the header in hbuf before each packet. */
	int write(DataFile df,byte[] buf,int boff,int bytes,long lbuf) {
		int done=0;
		while(done<bytes) {
			if(wpoff==0) df.io.write(hbuf,hoff,hlen);
			int nb=Math.min(bytes-done,plen-wpoff);
			nb=(buf!=null ? df.io.write(buf,boff+done,nb) : df.io.write(lbuf,boff+done,nb));
			if(nb<=0) return -1;
			done+=nb;
			wpoff=(wpoff+nb)%plen;
		}
		return bytes;
	}

	/** Converts a file byte offset to the data bytes of the whole packets before it. */
	double packetToDataOffset(double boffset) {
		return Math.floor(boffset/(hlen+plen))*plen;
	}
}

}
