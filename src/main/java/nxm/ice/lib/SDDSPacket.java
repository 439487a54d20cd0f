package nxm.ice.lib;

import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;

/**
 *A class to read/write SDDS packetized data: a 56-byte header and 1024 data bytes a packet. The
 *header sits in buf from offset 8:
 *<pre>
 *  0 byte   flags: 0x80 standard format, 0x02 data in network (big-endian) byte order
 *  1 byte   bits per scalar
 *  2 short  sequence count, big-endian
 * 54 short  channel, little-endian
 *</pre>
 *other bytes zero. Data of 2 or 4 bytes a scalar is sent byte-swapped, so those formats set 0x02.
 */
public class SDDSPacket implements PacketHandler {
	private static final int O_HDR=8;
	private static final int O_FLAGS=O_HDR;
	private static final int O_BITS=O_HDR+1;
	private static final int O_COUNT=O_HDR+2;
	private static final int O_CHAN=O_HDR+54;

	public byte[] buf=new byte[O_HDR+56];

	private int count;							// sequence count
	private ICEPacket.Framer fr=new ICEPacket.Framer(buf,O_HDR,56,1024);

/**
 *Creates a packet handler for scalar bytes.
 */
public SDDSPacket() {
	setFormat("SB");
}

/**
 *Sets the data format; bits per scalar and the byte order flag follow from its type.
 */
public void setFormat(String format) {
	int bps=Data.getBPS(format.charAt(1));
	buf[O_BITS]=(byte)(bps<0 ? -bps : bps*8);
	buf[O_FLAGS]=(byte)(bps==2||bps==4 ? 0x82 : 0x80);
}

/**
 *Increments the sequence count by one and sets it in the packet.
 */
public void upCount() {
	Convert.packI(buf,O_COUNT,(short)++count,(byte)'I');
}

public void open(DataFile df) {
	setFormat(df.getFormat());
	fr.open(df);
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
	return fr.write(df,buf,boff,bytes,lbuf);
}

public String getConfiguration(DataFile df) {
	return "SDDS";
}

/**
 *Keeps the headers in the data file; SDDS packets have no detached header file.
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
	return "SDDS-Packet"+
	" Count="+(Convert.unpackI(buf,O_COUNT,(byte)'I')&0xFFFF)+
	" Chan="+Convert.unpackI(buf,O_CHAN,(byte)'E')+
	" Bits="+buf[O_BITS]+
	" Swapped="+((buf[O_FLAGS]&2)!=0);
}

}
