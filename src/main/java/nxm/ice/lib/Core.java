/*
 * Core is a base for processing cores: it holds a HALO record of settings, dispatches process
 * calls by flow type, exchanges named keys, and packs data-format codes. Typed set and get
 * overloads wrap their values in Data and then Value, and all end at set(key,Value) or
 * get(key,Value). Subclasses override those two and pass unknown keys up to the base versions,
 * which accept only a few keys and otherwise throw MidasException. The constructor calls init(),
 * so an overriding init runs before the subclass's own field initializers and constructor body.
 * load and unload move stream data through native buffers when halo.impl is above zero, and
 * through the Stream itself otherwise.
 */
package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

public class Core extends CoreComponent {

	/**
	 * Of these fields, the methods here read or write only flow, fmts, impl, flgs, scid and mcid.
	 */
	public class HALO {
		public int sys, dec, gain, rate, ratio, frame, freq;
		public int flag;
		public int user0, user1, user2, user3, user4, user5, user6, user7;
		public int func, fmts, flow, impl, flgs, psize, status, scid, mcid;
		public int fill1, fill2, fill3;
		public int ni1, ni2, no1, no2;
		public long config, setkey, getkey, init, work, free;
		public long set, get, open, process, close;
	}

	public HALO halo = new HALO();
	public String name;

/**
 * The factory builds the core, and the name is stored afterwards so that get("NAME") can return
 * it.
 */
public static Core forName(String name, Args args)
{
	Core c = CoreFactory.getCore(name,args);
	c.name = name;
	return c;
}

public Core()
{
	// Flow starts at 0; subclass constructors such as those in WBR set their own flow after this
	// constructor returns.
	setFlow(0);
	init();
}

public void allocNative(String config)
{
	System.out.println("Err: Should not be calling allocNative from this implementation");
}

/**
 * The arguments are scaled before the Buffer is built, so tl=4, ibw=2, obw=1 gives
 * Buffer(8,16,8,...), which is native only when impl is above zero.
 */
public Buffer getBuffer(int tl, int ibw, int obw)
{
	boolean useNative = (halo.impl > 0);
	return new Buffer(tl*2,ibw*8,obw*8,useNative);
}

public void setFlow(int flow)
{ halo.flow = flow; }

public int init()
{ return 0; }

public int open()
{ return 0; }

public int process()
{ 
	// Each default process variant prints a message, sleeps one second and returns -1.
	System.out.println("This method process() should have been overridden");
	Time.sleep(1.0);
	return -1;
}

public int process(Buffer bi, Buffer bo)
{ 
	// The buffers are cast to Stream, so they must be Streams.
	if(halo.flow == STREAM) return process((Stream)bi,(Stream)bo);
	// Any flow other than STREAM falls through to this message.
	System.out.println("This flow=BUFFER method process(bi,bo) should have been overridden");
	Time.sleep(1.0);
	return -1;
}

@Override
public int process(Stream si, Stream so)
{ 
	System.out.println("This flow=STREAM method process(si,so) should have been overridden");
	Time.sleep(1.0);
	return -1;
}

public int process(Buffer bi, Stream si, Buffer bo, Stream so)
{ 
	System.out.println("This flow=PACKET method process(bi,si,bo,so) should have been overridden");
	Time.sleep(1.0);
	return -1;
}

public int poll()
{ return 0; }

public int close()
{ return 0; }

/**
 * A one-letter type prefix such as "D:" is removed from both strings before a case-blind compare,
 * so "D:RATIO" matches "ratio" and also "L:RATIO". A bare "D:" of length 2 is left as it is.
 */
public boolean isMatch(String key, String name)
{
	if(key.length() > 2 && key.charAt(1)==':') key = key.substring(2);
	if(name.length() > 2 && name.charAt(1)==':') name = name.substring(2);
	return name.equalsIgnoreCase(key);
}

/**
 * Only the part before the first underscore is compared, so "D:GAIN_A" becomes "GAIN" and matches
 * "L:GAIN". A key with no underscore, or one that starts with an underscore, never matches.
 */
public boolean isSubMatch(String key, String name)
{
	int ip = key.indexOf('_');
	if(ip <= 0) return false;
	key = key.substring(0,ip);
	if(key.length() > 2 && key.charAt(1)==':') key = key.substring(2);
	if(name.length() > 2 && name.charAt(1)==':') name = name.substring(2);
	return name.equalsIgnoreCase(key);
}

/**
 * "GAIN_A" gives "A"; a key with no underscore, or a leading one, gives the empty string.
 */
public String subKey(String key)
{
	int ip = key.indexOf('_');
	if(ip <= 0) return "";
	return key.substring(ip+1);
}

public int set(String key, Value value)
{
	// Keys starting with NAME are accepted and ignored, and ICE.CONFIG is only printed. Any other
	// key reaching this base method throws.
	if(key.startsWith("NAME"));
	else if(key.equals("ICE.CONFIG")) System.out.println("Setting the key="+key+" to " +value);
	else throw new MidasException("Problem setting key="+key+" to value="+value);
	return 0;
}

public synchronized int set(String key, Data data)
{
	Value value = new Value(data.buf,data.mode,data.type,data.size);
	return set(key,value);
}

public int set(String key, String value)
{ return set(key,new Data(value)); }

public int set(String key, double value)
{ return set(key,new Data(value)); }

public int set(String key, float value)
{ return set(key,new Data(value)); }

public int set(String key, int value)
{ return set(key,new Data(value)); }

/**
 * true is sent as 1 and false as 0.
 */
public int set(String key, boolean value)
{ return set(key,new Data(value?1:0)); }

public int set(String key, float[] value)
{ return set(key,new Data(value)); }

public int set(String key, int[] value)
{ return set(key,new Data(value)); }

public int set(String key, short[] value)
{ return set(key,new Data(value)); }

public int set(String key, byte[] value)
{ return set(key,new Data(value)); }

public int setKeyFile(String fn, boolean verbose)
{
	// The file name is turned into a Table in the shell's context, and its keys are set with no
	// prefix.
	Table keys = Convert.o2t(fn,Shell.getMidasContext());
	return setKeyTable(null,keys,verbose);
}

public int setKeyTable(String root, Table keys, boolean verbose)
{
	// n counts only the keys set at this level; entries whose value is the empty string are
	// skipped.
	int n = 0;
	keys.setMode("KV");
	String[] list = keys.getKeys();
	for(int i=0;i<list.length;i++)
	{
		String key = list[i];
		Object value = keys.get(key);
		// A nested table recurses with its own key added to the prefix, giving parent_child. Its
		// keys are not added to n.
		if(value instanceof Table) setKeyTable(root != null ? root+"_"+key : key,(Table)value,verbose);
		else if(value.equals("")) continue;
		else {
			// The Data is fetched under the unprefixed key, before the root is joined on, because
			// the table stores the key without it.
			Data d = keys.getData(key);
			if(root != null) key = root+"_"+key;
			if(verbose) System.out.println("Set Key="+key+" Value="+value);
			set(key,d); n++;
		}
	}
	return n;
}


public int get(String key, Value value)
{
	// Keys starting with BOGUS leave the value untouched and still return 0.
	if(key.startsWith("BOGUS"));
	else if(key.equals("NAME")) value.setS(name);
	else throw new MidasException("Problem getting key="+key);
	return 0;
}

public int get(String key, Data data)
{
	Value value = new Value(data.buf,data.mode,data.type,data.size);
	return get(key,value);
}

public int get(String key, Data data, int off, int len)
{
	// The value is put in len bytes at byte off of data, in data's type; returns len.
	Value value = new Value(new byte[len],data.mode,data.type,1);
	get(key,value);
	System.arraycopy(value.data.buf,0,data.buf,off,len);
	return len;
}

public Data get(String key, byte type)
{
	Data data = new Data(); data.setType(type); data.setSize(1);
	get(key,data);
	return data;
}

public Data get(String key)
{
	byte type = 'L'; /* default type */

	/* first char is type of data buffer to return */
	if(key.indexOf(':')==1) type=(byte)key.charAt(0);

	return get(key,type);
}

public String getS(String key)
{ Data value = get(key, (byte)'S'); return value.toString(); }

public double getD(String key)
{ Data value = get(key, (byte)'D'); return value.toD(); }

public float getF(String key)
{ Data value = get(key, (byte)'F'); return value.toF(); }

public int getL(String key)
{ Data value = get(key, (byte)'L'); return value.toL(); }

/**
 * Only values above zero count as set; zero and negative values give false.
 */
public boolean getState(String key)
{ Data value = get(key, (byte)'L'); return value.toL() > 0; }


public int getList(String keys, Data data)
{
	// Each key's value takes one element of data, in order.
	int off = 0, len = Data.getBPS((char)data.type);
	// A leading '(' is skipped, and ls is cut by one so that the last character, the closing
	// bracket, is dropped. For "(A,B)", ls becomes 4 and the keys read are "A" and then "B".
	int i=0, j=0, ls = keys.length(); if(keys.charAt(0)=='(') {i++; ls--;}

	while(i<ls)
	{
	j = keys.indexOf(',',i); if(j<0) j=ls;
	String key = keys.substring(i,j); char type = 'F';
	if(key.charAt(1)==':') type=key.charAt(0);
	// off grows by len for each key, so the result is the number of keys times the bytes per
	// element.
	off += get(key,data,off,len);
	i=j+1;
	}
	return off;
}


public boolean isSet(String list, String key, int mask)
{ return (mask & Parser.mask(list,key,0)) != 0; }

public byte getDataType()
{ return CoreFactory.getDataType(halo.impl); }

/**
 * The second character picks code 0 to 7, and a first character of 'C' adds 0x08, so "CF" gives 14
 * and "SI" gives 0. An unknown second character also gives 0.
 */
public static int getFormats(String formats)
{
	char fm = formats.charAt(0), ft = formats.charAt(1);
	int fmt = 0;
	if(ft=='I') fmt=0;
	else if(ft=='B') fmt = 1;
	else if(ft=='N') fmt = 2;
	else if(ft=='P') fmt = 3;
	else if(ft=='L') fmt = 4;
	else if(ft=='X') fmt = 5;
	else if(ft=='F') fmt = 6;
	else if(ft=='D') fmt = 7;
	if(fm=='C') fmt |= 0x08;
	return fmt;
}

/**
 * The first format goes in the low byte and the second in the next byte, so ("SI","CF") gives 0 |
 * 14<<8 = 3584.
 */
public static int getFormats(String fmt1, String fmt2)
{ return (getFormats(fmt1)<<0) | (getFormats(fmt2)<<8); }

public static int getFormats(String fmt1, String fmt2, String fmt3)
{ return (getFormats(fmt1)<<0) | (getFormats(fmt2)<<8) | (getFormats(fmt3)<<16); }

public int getFormatBits(int fmts, int n)
{
	// n counts from 1, so n=1 takes the low byte. Complex doubles the bits, so code 14 gives 2*32
	// = 64.
	int fmt = (fmts >> ((n-1)*8)) & 0xff;
	int bps = 1;
	if((fmt & 0x08) !=0) {bps=2; fmt &= 0x07;}
	if(fmt==0) bps *= 16;
	else if(fmt==1) bps *= 8;
	else if(fmt==2) bps *= 4;
	else if(fmt==3) bps *= 1;
	else if(fmt==4) bps *= 32;
	else if(fmt==5) bps *= 64;
	else if(fmt==6) bps *= 32;
	else if(fmt==7) bps *= 64;
	return bps;
}

public int getFormatBytes(int fmts, int n)
{
	// Code 3 gives 1 or 2 bits, which shifts down to 0 bytes and is returned as 1; "CF" gives
	// 64>>3 = 8.
	int byps = getFormatBits(fmts,n)>>3;
	if(byps <= 0) return 1; else return byps;
}

public int getFormatBytes(int n)
{ return getFormatBytes(halo.fmts,n); }

public int getFormatBits(int n)
{ return getFormatBits(halo.fmts,n); }

public int getFormatMode(int fmts, int n)
{
	int fmt = (fmts >> ((n-1)*8)) & 0xff;
	// The result is 2 for complex formats and 1 for scalar ones.
	int spa = ((fmt & 0x08) != 0) ? 2 : 1;
	return spa;
}

public int getFormatMode(int n)
{ return getFormatMode(halo.fmts,n); }

public int setFormats(String fmt1, String fmt2)
{ halo.fmts = getFormats(fmt1,fmt2); return halo.fmts; }

public int setSCID(int index)
{ halo.scid = index; return halo.scid; }

public int setMCID(int index)
{ halo.mcid = index; return halo.mcid; }

/**
 * mode is ORed in from bit 24 upward, and bits set earlier are never cleared.
 */
public int setTraceMode(int mode)
{ halo.flgs |= (mode<<24); return halo.flgs; }

public int getTraceData(int addr)
{ 	return 0; }

public void getVars(String list)
{}

public void putVars(String list)
{}

public void upDate(String list)
{}

public int load(Stream si, DataFile df)
{
	if(halo.impl > 0) {
		long lbuf = CoreNative.loadStreamBuffer(si.handle);
		int bytes = CoreNative.loadStreamAvail(si.handle);
		// Up to the available bytes are read straight into the stream's native buffer, and the
		// count read is then handed back through loadStreamStatus.
		int status = df.read(lbuf,0,bytes);
		// In the native path, float data is converted in place after the read, and only when impl
		// is VHS or above.
		if(df.getFormatType()=='F' && halo.impl >=CoreFactory.VHS)
			CoreNative.fp2fptx(lbuf,status);
		return CoreNative.loadStreamStatus(si.handle,status);
		}
	else return si.load(df);
}

public int unload(Stream so, DataFile df)
{
	if(halo.impl > 0) {
		long lbuf = CoreNative.unloadStreamBuffer(so.handle);
		int bytes = CoreNative.unloadStreamAvail(so.handle);
		// Here the conversion runs before the write, the reverse of load, which converts after the
		// read.
		if(df.getFormatType()=='F' && halo.impl >=CoreFactory.VHS)
			CoreNative.fptx2fp(lbuf,bytes);
		int status = df.write(lbuf,0,bytes);
		return CoreNative.unloadStreamStatus(so.handle,status);
		}
	else return so.unload(df);
}

} /// class Core
