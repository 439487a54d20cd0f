package nxm.sys.lib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import nxm.sys.inc.PacketHandler;

/**
 * Stand-in for the host framework's data file: a file of this stand-in's own layout, a 512-byte
 * header of KEY=VALUE text lines (padded with zero bytes) followed by the raw data:
 * <pre>
 * TYPE=1000            file type (3000: records of the SUBREC layout)
 * FORMAT=CI            mode S/C and type B,I,L,X,F,D,P,N
 * REP=EEEI             EEEI little-endian, IEEE big-endian (the data is not converted)
 * DATASTART=512        byte offset of the data
 * SIZE=1024            elements (on reading, the size comes from the file length)
 * XSTART=0
 * XDELTA=1.0E-6        seconds per element
 * TIME=1700000000 0.25 whole and fractional seconds since 1970 of the first element
 * HANDLER=nxm.ice.lib.VRTPacket   packet handler class (only in packetized files)
 * CONFIG=VRT/DET       its configuration; /DET: a detached packet header file
 * SUBREC=HDR|SL,...    record layout of a type 3000 file
 * </pre>
 * Missing keys take the defaults above (FORMAT SB, SIZE 0, XDELTA 1, TIME 0). A name "NAME(DET)" or
 * "NAME(DET=HDRFILE)" asks for a detached packet header in NAME.det or HDRFILE. Names "udp:..." are
 * no file; "ramd:NAME" is the file NAME in the directory of system property ramd.dir (default
 * java.io.tmpdir), memory-mapped. Reads, writes, seeks, avail and sizes count elements, except the
 * byte forms. io is data-relative: io.seek(0) is the first data byte.
 */
public class DataFile {
	public static final int HEADER=512;

	public IO io;
	public DataFile hp;
	public String aux;
	public boolean isInput=true,isOpen;
	public double dbpe;
	public int bps;

	private MidasContext M=Shell.getMidasContext();
	private String url;				// the name as given
	private String path;			// the file
	private boolean ramd,detach;
	private String detAux;			// what follows DET= in the qualifier
	private String type="1000",format="SB",rep="EEEI",subRecords="";
	private double size,xstart,xdelta=1,twsec,tfsec;
	private PacketHandler ph;
	private int flags;
	private double pos;				// data bytes from the first
	private FileChannel ch;
	private long dataStart=HEADER;
	private MappedByteBuffer mapped;

	/** Raw byte I/O of the data; offsets are relative to the first data byte. */
	public static class IO {
		private final FileChannel ch;
		private final long base;

		IO(FileChannel ch,long base) {
			this.ch=ch;
			this.base=base;
		}
		/** Bytes read, -1 at end. */
		public int read(byte[] buf,int off,int bytes) {
			return read(ByteBuffer.wrap(buf,off,bytes));
		}
		public int read(long addr,int off,int bytes) {
			return read(Native.buffer(addr,off,bytes));
		}
		public int write(byte[] buf,int off,int bytes) {
			return write(ByteBuffer.wrap(buf,off,bytes));
		}
		public int write(long addr,int off,int bytes) {
			return write(Native.buffer(addr,off,bytes));
		}
		public void seek(long bytes) {
			try {
				ch.position(base+bytes);
			} catch (IOException e) {
				throw new MidasException("Seek failed: "+e.getMessage());
			}
		}
		private int read(ByteBuffer bb) {
			int n=0,want=bb.remaining();
			try {
				for (int r=0; bb.hasRemaining()&&r>=0; n+=Math.max(r,0)) r=ch.read(bb);
			} catch (IOException e) {
				throw new MidasException("Read failed: "+e.getMessage());
			}
			return n==0&&want>0?-1:n;
		}
		private int write(ByteBuffer bb) {
			int n=bb.remaining();
			try {
				while (bb.hasRemaining()) ch.write(bb);
			} catch (IOException e) {
				throw new MidasException("Write failed: "+e.getMessage());
			}
			return n;
		}
	}

	public DataFile() {
	}
	public DataFile(Primitive p,String name,String types,String formats,int flags) {
		if (p!=null) M=p.M;
		init(M,new FileName(name),types,formats,flags);
	}
	/** Names the file; flags 2 (without 1) make it an output. */
	public void init(MidasContext ctx,FileName fn,String type,String formats,int flags) {
		if (ctx!=null) M=ctx;
		if (type.length()>0) this.type=type;
		if (formats.length()>0) format=formats;
		this.flags=flags;
		isInput=(flags&3)!=2;
		url=path=fn.toString();
		int q=path.lastIndexOf('(');
		if (path.endsWith(")")&&q>0) {
			String qual=path.substring(q+1,path.length()-1);
			path=path.substring(0,q);
			detach=qual.toUpperCase().startsWith("DET");
			if (qual.indexOf('=')>0) detAux=qual.substring(qual.indexOf('=')+1);
		}
		ramd=path.startsWith("ramd:");
		if (ramd) path=Path.of(System.getProperty("ramd.dir",System.getProperty("java.io.tmpdir")),path.substring(5)).toString();
	}
	void copyHeader(DataFile t) {
		type=t.type;
		format=t.format;
		rep=t.rep;
		subRecords=t.subRecords;
		size=t.size;
		xstart=t.xstart;
		xdelta=t.xdelta;
		twsec=t.twsec;
		tfsec=t.tfsec;
		ph=t.ph;
		dbpe=t.dbpe;
		bps=t.bps;
	}

	/** Opens as input, or as output when made so (template form, setOutput, init flags 2). */
	public void open() {
		open(flags&128);
	}
	/**
	 * Flags 1 input, 2 output, 3 an existing file read and written in place (made if missing), none
	 * of them as made; 128 optional.
	 */
	public void open(int mode) {
		if (!isFile()) return;
		int m=(mode&3)!=0?mode&3:isInput?1:2;
		isInput=m==1;
		Path file=Path.of(path);
		boolean old=Files.exists(file)&&m!=2;
		if (m==1&&!old) {
			if ((mode&128)!=0) return;
			M.error("No file "+url);
		}
		try {
			if (m==1) ch=FileChannel.open(file,StandardOpenOption.READ);
			else ch=FileChannel.open(file,StandardOpenOption.READ,StandardOpenOption.WRITE,StandardOpenOption.CREATE);
			if (old) readHeader();
			setSizes();
			if (ph!=null&&detach) {
				ph.setFileName(this,new FileName(detAux!=null?detAux:path+".det"));
				hp.aux=detAux;
			}
			if (!old) {
				ch.truncate(0);
				writeHeader();
				if (m==3) ch.write(ByteBuffer.allocate(1),dataStart+(long)(size*dbpe)-1);
			}
			io=new IO(ch,dataStart);
			io.seek(0);
			if (ramd) mapped=ch.map(m==1?FileChannel.MapMode.READ_ONLY:FileChannel.MapMode.READ_WRITE,dataStart,ch.size()-dataStart);
		} catch (IOException e) {
			M.error("Cannot open "+url+": "+e.getMessage());
		}
		if (ph!=null) ph.open(this);
		if (old) size=dataElements();
		pos=0;
		isOpen=true;
	}
	public void close() {
		if (!isOpen) return;
		if (ph!=null) ph.close(this);
		try {
			if (!isInput) {
				size=dataElements();
				writeHeader();
			}
			ch.close();
		} catch (IOException e) {
			M.error("Cannot close "+url+": "+e.getMessage());
		}
		isOpen=false;
	}

	/** dbpe and bps from the format, or for type 3000 the record length of the subrecords. */
	private void setSizes() {
		if (type.startsWith("3")) {
			dbpe=0;
			for (String s : subRecords.split(",")) {
				int i=s.indexOf('|');
				dbpe+=Data.getBPS(s.charAt(i+2))*(s.charAt(i+1)=='C'?2:1);
			}
			return;
		}
		bps=Data.getBPS(format.charAt(1));
		dbpe=(bps<0?-bps/8.0:bps)*(format.charAt(0)=='C'?2:1);
	}
	/** Elements in the file, from its length (through the packet handler for packetized files). */
	private double dataElements() {
		try {
			double bytes=ch.size()-dataStart;
			if (ph!=null) bytes=ph.packetToDataOffset(this,bytes);
			return bytes/dbpe;
		} catch (IOException e) {
			throw new MidasException("Cannot size "+url+": "+e.getMessage());
		}
	}
	private void readHeader() throws IOException {
		ByteBuffer bb=ByteBuffer.allocate(HEADER);
		ch.read(bb,0);
		String text=new String(bb.array(),0,bb.position());
		if (text.indexOf(0)>=0) text=text.substring(0,text.indexOf(0));
		HashMap<String,String> h=new HashMap<>();
		for (String line : text.split("\n")) {
			int i=line.indexOf('=');
			if (i>0) h.put(line.substring(0,i).trim().toUpperCase(),line.substring(i+1).trim());
		}
		type=h.getOrDefault("TYPE",type);
		format=h.getOrDefault("FORMAT",format);
		rep=h.getOrDefault("REP",rep);
		dataStart=Long.parseLong(h.getOrDefault("DATASTART",""+HEADER));
		size=Double.parseDouble(h.getOrDefault("SIZE","0"));
		xstart=Double.parseDouble(h.getOrDefault("XSTART","0"));
		xdelta=Double.parseDouble(h.getOrDefault("XDELTA","1"));
		String[] t=h.getOrDefault("TIME","0").split("\\s+");
		twsec=Double.parseDouble(t[0]);
		tfsec=t.length>1?Double.parseDouble(t[1]):0;
		subRecords=h.getOrDefault("SUBREC",subRecords);
		String phClass=h.getOrDefault("HANDLER",""),phConfig=h.getOrDefault("CONFIG","");
		if (phClass.length()>0&&isInput) {
			ph=(PacketHandler)Shell.getInstanceForClassName(phClass);
			int i=phConfig.indexOf("/DET");
			detach=i>=0;
			if (phConfig.startsWith("/DET=",i)) detAux=phConfig.substring(i+5);
		}
	}
	private void writeHeader() throws IOException {
		String h="TYPE="+type+"\nFORMAT="+format+"\nREP="+rep+"\nDATASTART="+dataStart+"\nSIZE="+num(size)
			+"\nXSTART="+num(xstart)+"\nXDELTA="+num(xdelta)+"\nTIME="+num(twsec)+" "+num(tfsec)+"\n";
		if (ph!=null) h+="HANDLER="+ph.getClass().getName()+"\nCONFIG="+ph.getConfiguration(this)+"\n";
		if (subRecords.length()>0) h+="SUBREC="+subRecords+"\n";
		ch.write(ByteBuffer.wrap(Arrays.copyOf(h.getBytes(),HEADER)),0);
	}
	private static String num(double d) {
		return d==Math.rint(d)&&Math.abs(d)<1e15?Long.toString((long)d):Double.toString(d);
	}

	/** Elements read into data.buf (up to data.size), -1 at the end. */
	public int read(Data data) {
		int n=(int)Math.min(data.size,Math.floor(avail()));
		if (n<=0) return -1;
		int bytes=transfer(true,data.buf,0,0,(int)(n*dbpe));
		return bytes<0?bytes:(int)(bytes/dbpe);
	}
	/** Bytes read, -1 at the end. */
	public int read(byte[] buf,int off,int bytes) {
		return transfer(true,buf,0,off,bytes);
	}
	public int read(long addr,int off,int bytes) {
		return transfer(true,null,addr,off,bytes);
	}
	/** Elements written. */
	public int write(Data data) {
		int bytes=transfer(false,data.buf,0,0,(int)(data.size*dbpe));
		return bytes<0?bytes:(int)(bytes/dbpe);
	}
	public int write(byte[] buf,int off,int bytes) {
		return transfer(false,buf,0,off,bytes);
	}
	public int write(long addr,int off,int bytes) {
		return transfer(false,null,addr,off,bytes);
	}
	/** Moves bytes from or to buf (or the Native address addr when buf is null), through the packet handler if any. */
	private int transfer(boolean in,byte[] buf,long addr,int off,int bytes) {
		if (in) {
			double left=size*dbpe-pos;
			if (left<=0) return -1;
			bytes=(int)Math.min(bytes,left);
		}
		int n;
		if (ph!=null) n=in?ph.read(this,buf,off,bytes,addr):ph.write(this,buf,off,bytes,addr);
		else if (buf!=null) n=in?io.read(buf,off,bytes):io.write(buf,off,bytes);
		else n=in?io.read(addr,off,bytes):io.write(addr,off,bytes);
		if (n>0) pos+=n;
		return n;
	}
	/** Moves to an element offset. */
	public void seek(double elements) {
		pos=elements*dbpe;
		if (ph!=null) ph.seek(this,pos);
		else io.seek((long)pos);
	}
	/** Elements left to read. */
	public double avail() {
		return size-pos/dbpe;
	}
	public Data getDataBuffer(int elements) {
		Data d=new Data();
		d.mode=(byte)format.charAt(0);
		d.type=(byte)format.charAt(1);
		d.setSize(elements);
		return d;
	}

	public boolean isOpen() {
		return isOpen;
	}
	/** False for "udp:" names, which are no file. */
	public boolean isFile() {
		return !url.startsWith("udp:");
	}
	public String getDataRep() {
		return rep;
	}
	public void setDataRep(String rep) {
		this.rep=rep;
	}
	public String getFormat() {
		return format;
	}
	public char getFormatType() {
		return format.charAt(1);
	}
	/** 0: io is relative to the first data byte. */
	public double getDataStart() {
		// Always 0 in this stub, unlike NeXtMidas, where getDataStart gives the header's
		// data_start byte offset (512 in a plain BLUE file); here that offset is kept in dataStart
		// and is already the base of io.
		return 0;
	}
	public double getSize() {
		return size;
	}
	public void setSize(double size) {
		this.size=size;
	}
	public double getXDelta() {
		return xdelta;
	}
	public double getDelta() {
		return xdelta;
	}
	public Time getTime() {
		return new Time(twsec,tfsec);
	}
	public String getURL() {
		return url;
	}
	public void setOutput(boolean output) {
		isInput=!output;
	}
	public PacketHandler getPacketHandler() {
		return ph;
	}
	public void setPacketHandler(PacketHandler ph) {
		this.ph=ph;
	}
	/** The open flags a packet handler gives its detached header file: 1 input, 2 output. */
	public int getPacketHandlerFlags() {
		return isInput?1:2;
	}
	public void setSubRecords(String srec) {
		subRecords=srec;
	}
	public MappedByteBuffer getMapped() {
		return mapped;
	}
	/** True when fmt matches one of the allowed comma-separated formats, '#' matching any letter. */
	public static boolean checkFormat(String fmt,String allowed) {
		for (String a : allowed.split(",")) {
			if (fmt.length()==2&&a.length()==2&&(a.charAt(0)=='#'||a.charAt(0)==fmt.charAt(0))
				&&(a.charAt(1)=='#'||a.charAt(1)==fmt.charAt(1))) return true;
		}
		return false;
	}
}
