/*
 * Frames data as SDDS packets of 56 header and 1024 data bytes through PacketFramer, keeping the
 * header at buf offset 8, so buf holds 64 bytes. setFormat derives the bits-per-scalar byte and
 * the flags from the data type; the constructor starts from scalar bytes, and open switches to the
 * file's format. upCount writes the sequence count into the header before the next packet goes
 * out.
 */
package nxm.ice.lib;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;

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
public class SDDSPacket extends PacketFramer {
	private static final int O_HDR=8;
	private static final int O_FLAGS=O_HDR;
	private static final int O_BITS=O_HDR+1;
	private static final int O_COUNT=O_HDR+2;
	private static final int O_CHAN=O_HDR+54;

	private int count;							// sequence count

/**
 *Creates a packet handler for scalar bytes.
 */
public SDDSPacket() {
	super(O_HDR,56,1024);
	setFormat("SB");
}

/**
 *Sets the data format; bits per scalar and the byte order flag follow from its type.
 */
public void setFormat(String format) {
	int bps=Data.getBPS(format.charAt(1));
	// A negative bps is taken as the bit count as it stands; a positive one is bytes, e.g. 2 gives
	// 16 bits.
	buf[O_BITS]=(byte)(bps<0 ? -bps : bps*8);
	buf[O_FLAGS]=(byte)(bps==2||bps==4 ? 0x82 : 0x80);
}

/**
 *Increments the sequence count by one and sets it in the packet.
 */
public void upCount() {
	// The short cast wraps the count past 32767 into the header's 16 bits; listHeader masks it
	// back to 0..65535.
	Convert.packI(buf,O_COUNT,(short)++count,(byte)'I');
}

public void open(DataFile df) {
	setFormat(df.getFormat());
	super.open(df);
}

public String getConfiguration(DataFile df) {
	return "SDDS";
}

public String listHeader() {
	return "SDDS-Packet"+
	" Count="+(Convert.unpackI(buf,O_COUNT,(byte)'I')&0xFFFF)+
	" Chan="+Convert.unpackI(buf,O_CHAN,(byte)'E')+
	" Bits="+buf[O_BITS]+
	" Swapped="+((buf[O_FLAGS]&2)!=0);
}

}
