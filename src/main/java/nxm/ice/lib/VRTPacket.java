package nxm.ice.lib;

import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Time;

/**
 *A class to read/write VRT formated data.    
 * 
 */
public class VRTPacket implements PacketHandler,Cloneable {
	private int O_HDR=0;
	private int O_SID=4;
	private int O_OUID=8;
	private int O_CID=12;
	private int O_TSIS=16;
	private int O_TSFS=20;
	private int O_TAIL=28;
	
	static public int OUID_ICE=0x104D77;
	
	static public int TSI_NONE=0;
	static public int TSI_UTC=1;
	static public int TSI_GPS=2;
	static public int TSI_OTHER=3;
	static public int TSF_NONE=0;
	static public int TSF_CNT=1;
	static public int TSF_PSEC=2;
	static public int TSF_FRC=3;
	
	static public String flagsList="TRIM,BIGE,NOID,CTX,NOSID";
	static public int FLG_NONE=0;
	static public int FLG_TRIM=1;
	static public int FLG_BIGE=2;
	static public int FLG_NOID=4;
	static public int FLG_CTX=8;
	static public int FLG_NOSID=16;

	// arrays for buffers	
	public byte[] buf=new byte[32];
	public byte[] cbuf;
	
	// offset and lengths of buffers
	private int headerOffset=0;
	private int headerLength=32;
	private int trailerOffset=28;
	private int trailerLength=4;
	private int fixedBytes=1440;
	
	// internal header fields
	private int hdr;					// header word
	private int chdr;                   // context header word
	private int cid;				    // Class ID word
	
	// external functional parameters
	private int size;				 	// size of data in elements	
	private int bits;					// bits per data element
	private int fbits;					// bits per element for file i/o

	// internal control variables
	private int fb;						// bits per element minus one
	private int tb;						// format type
	private int count;					// packet count
	private int ipoff;					// offset in current packet
	private int rhdrs;					// number packet headers read
	private int whdrs;					// number packet headers written

	// operational configuration
	private int flags;					// configuration flags 
	private int dataLength;			    // bytes of data per packet
	private int totalLength;			// bytes per packet
	private int fdataLength;		    // file bytes per packet
	private String format;				// IDA format string
	byte hrep=(byte)'I';                // header rep, 'I' or 'E'
	byte drep=(byte)'E';                // data rep, 'I' or 'E'
	
	private boolean isInput=false;      // true if input
	
	private double npktoff;				// packet offset for prior read/seek

/**
 *Creates a packet handler with scalar byte data.
 */
public VRTPacket() {
	this("SB",0);
}

/**
 * Creates a packet handler with given packet data format
 * @param format IDA format string for packet data.
 * @param flags VRTPacket configuration flags
 */
public VRTPacket(String format,int flags) {
	this.flags=flags;
	if((flags&FLG_BIGE)!=0) setRep((byte)'I');
	setFormat(format);
	formHeaderBlock();
	if((flags&FLG_NOID)!=0) {
		chdr=0x416D000E;
		setTrailer(0xE4060000);
	}
	setCount(0);
	setSID(1);
	setOUID(VRTPacket.OUID_ICE);
	setTC(0,0);
}

/*
 * Helper method to create format of the header block on instantiation.
 */
private void formHeaderBlock() {
	// Absent fields keep offset -1, and the setters test for an offset above 0, so they skip those
	// fields; only the header word sits at offset 0.
	int boff=0;
	O_TAIL=-1;O_TSFS=-1;O_TSIS=-1;O_CID=-1;O_OUID=-1;O_SID=-1;O_HDR=-1;
	//time stamp types UTC/picoseconds
	hdr=(TSI_UTC<<22)|(TSF_PSEC<<20);
	Convert.packL(buf,boff,hdr);
	O_HDR=boff;
	boff+=4;
	//SID
	if((flags&FLG_NOSID)==0) {
		hdr|=0x10000000;
		Convert.packL(buf,boff,0);
		O_SID=boff;
		boff+=4;
	}
	//Class ID
	if((flags&FLG_NOID)==0) {
		hdr|=0x08000000;
		Convert.packL(buf,boff,0);
		O_OUID=boff;
		boff+=4;
		// This packs tb and fb, so setFormat must run before this method, as the constructor does.
		Convert.packL(buf,boff,((tb<<8)|(fb)),hrep);
		O_CID=boff;
		boff+=4;
	}
	//Integer Time Stamp
	Convert.packL(buf,boff,0);
	O_TSIS=boff;
	boff+=4;
	//Fractional Time Stamp
	Convert.packX(buf,boff,0L);
	O_TSFS=boff;
	boff+=8;
	//Trailer
	if((flags&FLG_TRIM)==0) {
		hdr|=0x04000000;
		Convert.packL(buf,boff,0);
		O_TAIL=boff;
		boff+=4;
		trailerLength=4;
	} else {
		trailerLength=0;
	}
	// headerLength includes the trailer word; trailerOffset and the read/write loops rely on that.
	headerLength=boff;
	trailerOffset=headerLength-trailerLength;
	Convert.packL(buf,0,hdr);
}

/**
 * Creates packet handler with default packet format and specified number of packet elements.
 * @param format IDA format string for packet data.
 * @param size Number of packet elements
 * @param flags VRTPacket configuration flags
 */
public VRTPacket(String format,int size,int flags) {
	this(format,flags);
	setSize(size);
}

/* 
 * internal method to initialize for input.
 */
private void initFrom(DataFile df) {
	setRep((byte)df.getDataRep().charAt(0));
	if(df.hp!=null) {
	   df.hp.seek((long)df.getDataStart());
	   df.hp.read(buf,headerOffset,headerLength);
	   // Seeks back so the first read takes this header again through its own loop with ipoff at
	   // 0.
	   df.hp.seek((long)df.getDataStart());
	} else {
	   df.io.seek((long)df.getDataStart());
	   df.io.read(buf,headerOffset,headerLength);
	   df.io.seek((long)df.getDataStart());
	}
	// cid and hdr must be read before setInternals, which derives bits and offsets from them. The
	// class ID word follows the header word, the stream identifier word if the header has one, and
	// the OUID word.
	hdr=Convert.unpackL(buf,O_HDR,hrep);
	cid=Convert.unpackL(buf,(hdr&0x10000000)!=0 ? 12 : 8,hrep);
	setInternals();
}

/**
 * Method to set the configuration flags
 * @param flags
 */
public void setFlags(int flags) {
	this.flags=flags;
}

/*
 * Sets internal configuration parameters.
 */
private void setInternals() {
	// The low 6 bits of cid hold bits-1 per scalar value, as setFormat counts them; the complex bit
	// 0x2000 leaves them as they are. For example, 15 gives 16 bits. Without a class ID word the
	// packets hold the file's bits.
	bits=(hdr&0x08000000)!=0 ? (cid&0x3f)+1 : fbits;
	// The header word, then a stream identifier word when the header has one.
	headerLength=4;
	trailerLength=0;
	O_TAIL=-1;O_TSFS=-1;O_TSIS=-1;O_CID=-1;O_OUID=-1;O_SID=-1;
	if((hdr&0x10000000)!=0) {
		O_SID=headerLength;
		headerLength+=4;
	}
	if((hdr&0x08000000)!=0) {
		O_OUID=headerLength;
		headerLength+=4;
		O_CID=headerLength;
		headerLength+=4;
	}
	if((hdr&0xF00000)!=0) {
		O_TSIS=headerLength;
		headerLength+=4;
		O_TSFS=headerLength;
		headerLength+=8;
	}
	if((hdr&0x04000000)!=0) {
		O_TAIL=headerLength;
		headerLength+=4;
		trailerLength=4;
	}
	trailerOffset=headerLength-trailerLength;
	// The low 16 bits count 32-bit words; 368 words give 1472 bytes.
	totalLength=(hdr&0xFFFF)<<2;
	dataLength=totalLength-headerLength;
	fdataLength=fbits*dataLength/bits;
	size=dataLength*8/bits;
}

/**
 * Creates a Context packet buffer for specified data rate.
 * @param rate
 */
public void createContextFor(int rate) {
	if((flags&FLG_CTX)!=0) {
		chdr=0x4160000E;
		long lrate=rate;
		long lform=0x200003CFL;
		int indfld=0x09A08000;
		cbuf=new byte[8+12*4];
		Convert.packL(cbuf,0,chdr,hrep);
		Convert.packL(cbuf,5*4,indfld,hrep);
		// The rate is shifted 20 bits up, so a rate of 1000 is stored as 1048576000.
		Convert.packX(cbuf,10*4,(lrate<<20),hrep);
		Convert.packX(cbuf,12*4,(lform<<32),hrep);
	}
}

/**
 * Returns next Context message
 * @return
 */
public byte[] getNextContext() {
	if((flags&FLG_CTX)!=0) {
		Convert.packL(cbuf,0,chdr,hrep);
		// Copies the 16 bytes starting at the SID word into the same place in the context packet.
		// This needs cbuf from createContextFor.
		System.arraycopy(buf,O_SID,cbuf,O_SID,16);
		int cnt=chdr>>16&0xF;
		cnt++;
		// The context count is a 4-bit field. It is packed before the increment, so the first
		// context carries the starting count.
		chdr=(chdr&~0xF0000)|((cnt&0xF)<<16);
	}
	return cbuf;
}

/**
 *Sets the representation of the data.
 */
public void setRep(byte rep) {
	drep=rep;
}

/**
 *Gets the representation of the data.
 */
public byte getRep() {
	return drep;
}

/**
 *Gets header length
 */
public int getHeaderLength() {
	return headerLength;
}

/**
 *Gets data length
 */
public int getDataLength() {
	return dataLength;
}

/**
 *Gets trailer length
 */
public int getTrailerLength() {
	return trailerLength;
}

/**
 * Sets the data size in elements.  Relative to format and not bits/element.
 */
public void setSize(int elem) {
	size=elem;
	setBytes(elem*bits/8);	
}

/**
 *Gets the data size.
 */
public int getSize() {
	return size;
}

/**
 *Sets the data size in Bytes. Relative to bits/element not file format.
 */
public void setBytes(int bytes) {
	size=bytes*8/bits;
	dataLength=bytes;
	fdataLength=fbits*dataLength/bits;
	totalLength=headerLength+dataLength;
	// Rounds up to whole words: 32 header bytes plus 1440 data bytes give 368 words.
	int pktsize=(totalLength+3)>>2;
	hdr=(hdr&~0xFFFF)|pktsize;
	Convert.packL(buf,0,hdr,hrep);
}

/**
 *Gets the data size.
 */
public int getBytes() {
	return dataLength;
}

/**
 *Sets the trailer value.
 */
public void setTrailer(int trailer) {
	if(O_TAIL>0) Convert.packL(buf,O_TAIL,trailer,hrep);
}

/**
 *Sets the packet stream identifier (SID).
 */
public void setSID(int sid) {
	// Without a SID word, the SID goes into the upper 16 bits of the class ID word; the low 16 keep
	// the data format.
	if(O_SID>0) Convert.packL(buf,O_SID,sid,hrep);
	else if(O_CID>0) Convert.packI(buf,O_CID,(short)sid,hrep);
}

/**
 *Gets the packet stream identifier.
 */
public int getSID() {
	if(O_SID>0) return Convert.unpackL(buf,O_SID,hrep);
	if(O_CID>0) return Convert.unpackI(buf,O_CID,hrep);
	return 0;
}

/**
 *Sets the Organizationally Unique Identifier (OUID) 
 */
public void setOUID(int ouid) {
	if(O_OUID>0) Convert.packL(buf,O_OUID,ouid,hrep);
}

/**
 *Gets the Organizationally Unique Identifier (OUID) 
 */
public int getOUID() {
	// Returns 0 when the block has no OUID word.
	return O_OUID<0 ? 0 : Convert.unpackL(buf,O_OUID,hrep);
}

/**
 *Sets the Information Class Identifier (ICID)
 */
public void setICID(int icid) {
	// The ICID fills the upper 16 bits of the class ID word.
	setCID((cid&0xFFFF)|(icid<<16));
}

/**
 *Gets the Information Class Identifier (ICID)
 */
public int getICID() {
	return (cid>>16)&0xFFFF;
}

/**
 *Sets the Packet Class Identifier (PCID) for the packet buffer.
 */
public void setCID(int cid) {
	this.cid=cid;
	if(O_CID>0) Convert.packL(buf,O_CID,cid,hrep);
}

/**
 *Gets the Packet Class Identifier (PCID)
 */
public int getCID() {
	return cid;
}

/**
 *Sets the packet count.
 */
public void setCount(int count) {
	this.count=count;
	// The count is a 4-bit field in bits 16-19, so it wraps; a count of 17 is stored as 1.
	hdr=(hdr&~0x0F0000)|((count&0xF)<<16);
	Convert.packL(buf,O_HDR,hdr,hrep);
}

/**
 *Gets the packet count.
 */
public int getCount() {
	// On input the count is refreshed from the header last read.
	if(isInput) {
	   int hdr=Convert.unpackL(buf,O_HDR,hrep);
	   count=(hdr>>16)&0xF;
	}
	return count;
}

/**
 *Increments packet count by one and sets value in packet.
 */
public void upCount() {
	count++;
	setCount(count);
}

/**
 *Sets the data format and derives the bits per element and format type.
 */
public void setFormat(String format) {
	// Leaves bits, fb and tb untouched when the format has not changed.
	if(format.equals(this.format)) return;
	this.format=format;
	if(!DataFile.checkFormat(format,"S#,C#")) System.out.println("Unallowed format="+format);
	char mode=format.charAt(0);
	char type=format.charAt(1);
	int bps=Data.getBPS(type);
	// A negative BPS gives bits directly; otherwise bytes are multiplied by 8. File bits start
	// equal to packet bits.
	fbits=bits=(bps<0 ? -bps : bps*8);
	fb=bits-1;
	tb=0;
	if(type=='F') tb=0xE;
	if(type=='D') tb=0xF;
	if(mode=='C') tb|=0x20;
}

/**
 * Gets the data format.
 */
public String getFormat() {
	return format;
}

/**
 *Sets the number of bits per element and updates the class ID.
 */
public void setBits(int bits) {
	this.bits=bits;
	int fb=bits-1;
	// Only 6 bits of bits-1 are kept, so the field holds 1 to 64.
	cid=(cid&~0xFF)|(fb&0x3f);
	if(O_CID>0) Convert.packL(buf,O_CID,cid,hrep);
}

/**
 *Gets the number of bits per element.
 */
public int getBits() {
	return bits;
}

/**
 *Sets the Time Code from seconds and fractional seconds.
 */
public void setTC(double wsec,double fsec) {
	int isec=(int)wsec;
	// Rounds to whole picoseconds. A negative fraction borrows one second: wsec 10 and fsec -0.25
	// give 9 s and 750000000000 ps.
	long psec=(long)Math.floor(fsec*1e12+0.5);
	if(psec<0) {
		isec--;
		psec+=1e12;
	}
	if(O_TSIS>0) Convert.packL(buf,O_TSIS,isec,hrep);
	if(O_TSFS>0) Convert.packX(buf,O_TSFS,psec,hrep);
	// Sets the same time stamp types formHeaderBlock starts with.
	hdr=(hdr&~0x0F00000)|(TSI_UTC<<22)|(TSF_PSEC<<20);
	Convert.packL(buf,O_HDR,hdr,hrep);
}

/**
 *Gets the Time Code from the packet header.
 */
public Time getTC() {
	// Absent time stamp fields read as zero.
	int isec=(O_TSIS<0?0:Convert.unpackL(buf,O_TSIS,hrep));
	long psec=(O_TSFS<0?0:Convert.unpackX(buf,O_TSFS,hrep));
	double wsec=isec;
	double fsec=psec*1.e-12;
	return new Time(wsec,fsec);
}

/*
 *Packs buf in n IDA sequential data elements starting a boff.
 *The data contains ibits per element and will be packed to obits per elements.
 *Sequential data is first in high byte (IEEE) style.
 * @param buf Input Output buffer
 * @param boff Offset in buffer
 * @param n number of elements
 * @param ibits input bits
 * @param obits packed bits
 */
private void pack(byte[] buf,int boff,int n,int ibits,int obits) {
	// Works forward in place. With obits no larger than ibits, output never passes unread input.
	// Both branches keep the top obits bits of each element, so 16 to 12 bits drops the low 4.
	int iadr=0;
	int oadr=0;
	int diff=ibits-obits;
	if(drep=='I') {
		for(int i=0;i<n;i++) {
			iadr=boff*8+i*ibits;
			oadr=boff*8+i*obits;
			for(int j=0;j<obits;j++) {
				int ibyt= iadr>>3;
				int ibit=~iadr&7;
				int obyt= oadr>>3;
				int obit=~oadr&7;
				if((buf[ibyt]&(1<<ibit))==0) buf[obyt]&=~(1<<obit);
				else                         buf[obyt]|= (1<<obit);
				iadr++;
				oadr++;
			}
		}
	} else {
		for(int i=0;i<n;i++) {
			iadr=boff*8+i*ibits+diff;
			oadr=boff*8+i*obits;
			for(int j=0;j<obits;j++) {
				int ibyt= iadr>>3;
				int ibit= iadr&7;
				int obyt= oadr>>3;
				int obit= oadr&7;
				if((buf[ibyt]&(1<<ibit))==0) buf[obyt]&=~(1<<obit);
				else                         buf[obyt]|= (1<<obit);
				iadr++;
				oadr++;
			}
		}

	}
}

/**
 *Packs the given bytes of file-width data in place to the packet bits, as write does.
 * @return Packed byte count.
 */
public int pack(byte[] buf,int boff,int bytes) {
	if(bits!=fbits) pack(buf,boff,bytes*8/fbits,fbits,bits);
	return (bits!=fbits ? bytes*bits/fbits : bytes);
}

/*
 *Unpacks buf in n IDA sequential data elements starting a boff.
 *The data contains obits per element and will be unpacked ibits per elements.
 *Sequential data is first in high byte (IEEE) style.
 * @param buf Input Output buffer
 * @param boff Offset in buffer
 * @param n number of elements
 * @param ibits output bits
 * @param obits packed bits
 */
private void unpack(byte[] buf,int boff,int n,int ibits,int obits) {
	// Works backward from the last element so widening in place does not overwrite packed input.
	// Bits with j+diff below 0 are cleared, so the added low-order bits are zero.
	int iadr=0;
	int oadr=0;
	int diff=ibits-obits;
	if(drep=='I') {
		for(int i=n;i>0;i--) {
			iadr=boff*8+i*ibits-1-diff;
			oadr=boff*8+i*obits-1;
			for(int j=0;j<obits;j++) {
				int ibyt= iadr>>3;
				int ibit=~iadr&7;
				int obyt= oadr>>3;
				int obit=~oadr&7;
				if((j+diff)>=0 && (buf[ibyt]&(1<<ibit))!=0)  buf[obyt]|= (1<<obit);
				else   buf[obyt]&=~(1<<obit);
				iadr--;
				oadr--;
			}
		}
	} else {
		for(int i=n;i>0;i--) {
			iadr=boff*8+i*ibits-1;
			oadr=boff*8+i*obits-1;
			for(int j=obits-1;j>=0;j--) {
				int ibyt= iadr>>3;
				int ibit=iadr&7;
				int obyt= oadr>>3;
				int obit=oadr&7;
				if((j+diff)>=0 && (buf[ibyt]&(1<<ibit))!=0) buf[obyt]|= (1<<obit);
				else   buf[obyt]&=~(1<<obit);
				iadr--;
				oadr--;
			}
		}

	}
}

/**
 * Method to get configuration string for data in file.
 * @param df handler for data file.
 */
public String getConfiguration(DataFile df) {
	String config="VRT";
	if(df.hp!=null) {
	   config+="/DET";
	   if(df.hp.aux!=null && df.hp.aux.length()>0) config+="="+df.hp.aux;
	}
	return config;
}

/**
 * Method to set the file name for the IO manager.
 * @param df handle for data file.
 * @param filename FileName instance for data file.
 */
public void setFileName(DataFile df,FileName filename) {
	DataFile hp=new DataFile();
	hp.init(null,filename,"3000","NH",df.getPacketHandlerFlags());
	// Subrecords follow the full header block order: header, SID, OUID, class ID, two time stamp
	// parts, trailer.
	String srec="HDR|SL,SID|SL,OUID|SL,PIC|SL,TCIS|SL,TCFS|SX,TLR|SL";
	hp.setSubRecords(srec);
	if(hrep=='I') hp.setDataRep("IEEE");
	if(hrep=='E') hp.setDataRep("EEEI"); 
	df.hp=hp;
}

/**
 * Method to find nearest natural element offset for arbitrary byte offset.
 * Interface method required to be implemented for general packet handler.
 * @param df handler for data file.
 * @param boffset Arbitrary byte offset in data.
 * @return Byte offset to nearest start of complete packet of data.
 */
public double naturalDataOffset(DataFile df,double boffset) {
	int bpp=fdataLength;
	// Rounds down to a packet boundary in file bytes; 3000 with 1440 per packet gives 2880.
	double npkt=Math.floor(boffset/bpp);
	return npkt*bpp;
}

/**
 * Method to convert byte offset of data object to disk file byte offset.
 * Interface method required to be implemented for general packet handler.
 * @param df handler for data file.
 * @param boffset Data byte offset
 * @return Disk file offset including header/trailer bytes.
 */
public double dataToPacketOffset(DataFile df,double boffset) {
	// npkt is taken from file bytes before boffset is scaled to packed bytes.
	double npkt=Math.floor(boffset/fdataLength);
	double bpkthdr=npkt*headerLength;
	if(bits!=fbits) boffset=boffset*bits/fbits;
	// Sets ipoff, which the next read or write uses to decide whether a header is due.
	ipoff=(int)(boffset-npkt*dataLength);
	if(df.hp==null) {
		boffset+=bpkthdr;
		// Mid-packet, the current packet's leading header is also skipped. For 32 header bytes, 4
		// trailer bytes, 1440 data bytes and offset 2000: 2000+32+28 = 2060.
		if(ipoff>0) boffset+=(headerLength-trailerLength);
	} else {
		// With a separate header file, a partly consumed packet's header counts as already read,
		// because the loop reads no header when ipoff is not 0.
		if(ipoff>0) npkt++;
		npktoff=npkt;
	}
	return boffset;
}

/**
 * Method to convert disk file byte offset to data object byte offset.
 * Interface method required to be implemented for general packet handler.
 * @param df handler for data file.
 * @return Data array byte offset skipping header/trailer bytes.
 */
public double packetToDataOffset(DataFile df,double boffset) {
	int bpp=dataLength;
	if(df.hp==null) bpp+=headerLength;
	double npkt=Math.floor(boffset/bpp);
	// Returns only whole packets, in file data bytes.
	return npkt*fdataLength;
}

/**
 * Method to open file with given DataFile record.
 * Interface method required to be implemented for general packet handler.
 * @param df handler for data file.
 */
public void open(DataFile df) {
	isInput=df.isInput;
	setFormat(df.getFormat());
	// The header file is opened before initFrom reads from it.
	if(df.hp!=null) df.hp.open();
	if(isInput) initFrom(df);
}

/**
 * Method to seek to given data array offset in given DataFile.
 * Interface method required to be implemented for general packet handler.
 * @param df handler for data file.
 */
public void seek(DataFile df,double boffset) {
	boffset=dataToPacketOffset(df,boffset);
	if(df.hp!=null) df.hp.seek(npktoff);
	if(df.io!=null) df.io.seek((long)(df.getDataStart()+boffset));
}

/**
 * Method to read given number of data array elements from DataFile source.
 * Interface method required to be implemented for general packet handler. Handles "IEEE" or "EEEI" data formats only.
 * @param df handler for data file.
 * @param boff Specified buffer offset for data elements.
 * @param bytes Number of bytes to read.
 * @param lbuf Specifies long buffer used when buf is null.
 * @return Bytes read if successful. Negative for EOF/Error.
 */
public int read(DataFile df,byte[] buf,int boff,int bytes,long lbuf) {
	int nbp=getBytes();
	int fboff=boff;
	// ndo counts packed bytes and nelem counts elements at file width.
	int ndo=(bits!=fbits ? bytes*bits/fbits : bytes);
	int nelem=bytes*8/fbits;
	rhdrs=0;
	while(ndo>0) {
		if(ipoff==0) {
			if(df.hp!=null) df.hp.read(this.buf,headerOffset,headerLength);
			else df.io.read(this.buf,headerOffset,headerLength-trailerLength);
			rhdrs++;
		}
		int nb=Math.min(ndo,nbp-ipoff);
		if(buf!=null) nb=df.io.read(buf,boff,nb);
		else nb=df.io.read(lbuf,boff,nb);
		// Returns at once on error, with ipoff and boff as left by earlier chunks.
		if(nb<0) return nb;
		boff+=nb; 
		ipoff+=nb; 
		ndo-=nb;
		if(ipoff==nbp) ipoff=0;
		if(ipoff==0 && df.hp==null) df.io.read(this.buf,trailerOffset,trailerLength);
	}
	// Widens in place only after all packets' data is in the buffer.
	if(bits!=fbits) unpack(buf,fboff,nelem,bits,fbits);
	// Returns the requested byte count, not the packed count.
	return bytes;
}

/**
 * Method to write given number of data array elements to DataFile destination.
 * Interface method required to be implemented for general packet handler. Handles "IEEE" or "EEEI" data formats only.
 * @param df handler for data file.
 * @param boff Specified buffer offset for data elements.
 * @param bytes Number of bytes to write.
 * @param lbuf Specifies long buffer used when buf is null.
 * @return Bytes written if successful. Negative for EOF/Error.
 */
public int write(DataFile df,byte[] buf,int boff,int bytes,long lbuf) {
	int nbp=getBytes();
	// Narrows the caller's buffer in place before writing.
	int ndo=pack(buf,boff,bytes);
	whdrs=0;
    while(ndo>0) {
    	if(ipoff==0) {
			if(df.hp!=null) df.hp.write(this.buf,headerOffset,headerLength);
			else df.io.write(this.buf,headerOffset,headerLength-trailerLength);
			whdrs++;
     	}
		int nb=Math.min(ndo,nbp-ipoff);
		if(buf!=null) nb=df.io.write(buf,boff,nb);
		else nb=df.io.write(lbuf,boff,nb);
		if(nb<0) return nb;
		boff+=nb; 
		ipoff+=nb; 
		ndo-=nb;
		if(ipoff==nbp) ipoff=0;
		// Writes the trailer stored in buf once each packet's data is complete.
		if(ipoff==0 && df.hp==null) df.io.write(this.buf,trailerOffset,trailerLength);
	}
	return bytes;
}

/**
 * Method to close the data file.
 * Interface method required to be implemented for general packet handler.
 * @param df handler for data file.
 */
public void close(DataFile df) {
	if(df.hp!=null) df.hp.close();
}

/**
 *Queries sucessful reading of a packet header.
 * @return true if a packet header was read
 */
@Override
public boolean hasHeader() {
	// True only if the last read started at least one packet.
	return rhdrs>0; 
}

/**
 * Returns Packet header listing for current buffer.
 * @return Fomatted string with all header parameters.
 */
@Override
public String listHeader() {
	Time t=getTC();
	String ts=(t!=null ? t.toString(12) : null);
	String list=
	"VRT-Packet"+
	" ID="+Convert.l2x(getOUID())+
	" Stream="+getSID()+
	" Count="+getCount()+
	" Size="+getSize()+
	" Bits="+getBits()+
	" TC="+ts;
	return list;
}

/**
 * Method to make clone of class. 
 * Interface method required to be implemented for general packet handler.
 * @return Cloned instance of class.
 */
public PacketHandler cloneOf() {
	PacketHandler ph=null;
	try {
		// Object.clone is shallow, so the clone shares buf and cbuf. It returns null if cloning
		// fails.
		ph=(PacketHandler)clone();
	} catch(Exception e) {}
	return ph;
}

public void setBuffer(byte[] buffer, int boff) {
	// Copies exactly headerLength bytes, trailer included.
	System.arraycopy(buffer,boff,buf,headerOffset,headerLength);
}

public void getBuffer(byte[] buffer, int boff) {
	System.arraycopy(buf,headerOffset,buffer,boff,headerLength);
}

}
