/*
 * Maps a stream of data bytes onto a file of header-plus-data packets and back, for the packet
 * handler calls DataFile makes. Subclasses keep the header in buf at hoff and fix plen. read
 * copies each packet's header into buf as it passes, while write emits buf's current header before
 * each packet, so subclasses update buf between packets. seek and packetToDataOffset convert
 * between data and file offsets at hlen+plen bytes a packet. open resets the packet offset and, on
 * input, loads the first header.
 */
package nxm.ice.lib;

import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;

/**
 *The packet handler part that ICEPacket and SDDSPacket share: reads and writes a data file as
 *packets of a header followed by a fixed number of data bytes. Reads and writes keep their own
 *offsets in the current packet, so one handler serves an input file and an output file at the
 *same time. The headers stay in the data file; these packets have no detached header file.
 */
abstract class PacketFramer implements PacketHandler {
	public byte[] buf;							// buffer holding the header
	int hoff;									// offset of the header in buf
	int hlen;									// header bytes
	int plen;									// data bytes per packet
	int rpoff;									// offset in the packet being read
	int wpoff;									// offset in the packet being written
	int rhdrs;									// packet headers read by the last read

PacketFramer(int hoff,int hlen,int plen) {
	// The hoff bytes before the header belong to buf, but read and write never move them to or
	// from the file.
	this.buf=new byte[hoff+hlen];
	this.hoff=hoff;
	this.hlen=hlen;
	this.plen=plen;
}

/**
 *On input reads the first header into buf and goes back to the start.
 */
public void open(DataFile df) {
	if(df.isInput) {
		rpoff=0;
		df.io.seek(0);
		df.io.read(buf,hoff,hlen);
		// Seeking back means the first read meets this header again at rpoff 0 and reads it as the
		// packet start.
		df.io.seek(0);
	} else {
		wpoff=0;
	}
}

public void close(DataFile df) {
}

/**
 *Seeks to a data byte offset; mid-packet this skips the packet header too.
 */
public void seek(DataFile df,double boffset) {
	long npkt=(long)(boffset/plen);
	int poff=(int)(boffset-npkt*plen);
	if(df.isInput) rpoff=poff;
	else wpoff=poff;
	// With 64 header and 1024 data bytes, data offset 2148 is file offset 2*1088+64+100.
	df.io.seek(npkt*(hlen+plen)+(poff>0 ? hlen+poff : 0));
}

/**
 *Reads data bytes, taking a header into buf at each packet start; -1 at end.
 */
public int read(DataFile df,byte[] buf,int boff,int bytes,long lbuf) {
	int done=0;
	rhdrs=0;
	while(done<bytes) {
		if(rpoff==0) {
			// A short header ends the read; the bytes already read are still returned.
			if(df.io.read(this.buf,hoff,hlen)<hlen) break;
			rhdrs++;
		}
		int nb=Math.min(bytes-done,plen-rpoff);
		nb=(buf!=null ? df.io.read(buf,boff+done,nb) : df.io.read(lbuf,boff+done,nb));
		if(nb<=0) break;
		done+=nb;
		// The modulo returns rpoff to 0 at the end of a packet, so the next pass reads a header.
		rpoff=(rpoff+nb)%plen;
	}
	// -1 means nothing was read; a read that stops partway returns the partial count.
	return (done>0 ? done : -1);
}

/**
 *Writes data bytes, putting the header in buf before each packet.
 */
public int write(DataFile df,byte[] buf,int boff,int bytes,long lbuf) {
	int done=0;
	while(done<bytes) {
		// The header is written with buf's current contents, so a change to buf applies from the
		// next packet on.
		if(wpoff==0) df.io.write(this.buf,hoff,hlen);
		int nb=Math.min(bytes-done,plen-wpoff);
		nb=(buf!=null ? df.io.write(buf,boff+done,nb) : df.io.write(lbuf,boff+done,nb));
		// A failed data write returns -1, even if earlier packets of this call went out.
		if(nb<=0) return -1;
		done+=nb;
		wpoff=(wpoff+nb)%plen;
	}
	return bytes;
}

public void setFileName(DataFile df,FileName filename) {
}

/**
 *Converts a file byte offset to the data bytes of the whole packets before it.
 */
public double packetToDataOffset(DataFile df,double boffset) {
	// e.g. with 64 header and 1024 data bytes, file offset 2200 lies in packet 2 (2200/1088),
	// giving 2048 data bytes.
	return Math.floor(boffset/(hlen+plen))*plen;
}

public boolean hasHeader() {
	return rhdrs>0;
}

}
