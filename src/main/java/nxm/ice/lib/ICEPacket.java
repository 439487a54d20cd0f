/*
 * Frames data as 64-byte little-endian ICE headers, each followed by a fixed count of data bytes,
 * and reuses PacketFramer's read, write and seek. The header lives in buf from offset 0. The
 * constructor writes the keyword, and setFormat, setTC and upCount fill the rest before the writes
 * that emit it, since PacketFramer writes buf's current contents before each packet. On input,
 * open reads the first header and takes the packet size and count from it; later reads replace
 * buf's header as each packet starts.
 */
package nxm.ice.lib;

import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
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
public class ICEPacket extends PacketFramer {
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

	private int count;							// packet count

/**
 *Creates a packet handler; the data bytes per packet come from the first write or the file read.
 */
public ICEPacket() {
	// hoff is 0 and the header is 64 bytes; plen is 0 until the first write or an input header
	// sets it.
	super(0,64,0);
	// The keyword is packed once; the spare bytes stay zero from the new array.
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
	// Copies all 32 bytes from the time code offset through the fractional seconds, so status and
	// adjustment come along too.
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
	// Only the first two characters of the file's format are stored, and setFormat needs at least
	// two.
	setFormat(df.getFormat());
	super.open(df);
	// On input the packet size and count come from the first packet header.
	if(df.isInput) {
		// super.open has just read the first header into buf, and these fields are taken from it.
		plen=Convert.unpackL(buf,O_BYTES,REP);
		count=Convert.unpackL(buf,O_COUNT,REP);
	}
}

public int write(DataFile df,byte[] buf,int boff,int bytes,long lbuf) {
	// The first write sets the data bytes of every packet.
	if(plen==0) {
		plen=bytes;
		Convert.packL(this.buf,O_BYTES,bytes,REP);
	}
	return super.write(df,buf,boff,bytes,lbuf);
}

public String getConfiguration(DataFile df) {
	return "ICE";
}

public String listHeader() {
	return "ICE-Packet"+
	" Count="+Convert.unpackL(buf,O_COUNT,REP)+
	" Chan="+Convert.unpackI(buf,O_CHAN,REP)+
	" Bytes="+Convert.unpackL(buf,O_BYTES,REP)+
	" Format="+(char)buf[O_FORMAT]+(char)buf[O_FORMAT+1]+
	" TC="+new Time(unpackD(O_TCWSEC),unpackD(O_TCFSEC)).toString(12);
}

}
