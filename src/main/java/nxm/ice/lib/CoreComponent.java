/*
 * Supplies the software models that a core's process method runs on: byte queues and bit streams
 * between files and cores, a typed parameter view, delay lines, filter tables, statistics windows,
 * RAM, DMA copies and a Viterbi decoder. Data usually enters a Buffer from a DataFile through
 * load, passes through process as Streams read and written in bit fields, and leaves through
 * unload. Buffers made with useNative register their array with Native and record it in a handle
 * map, so ofHandle can find the Buffer from an address. Every queue change recomputes rok and wok
 * through flags, and callers use those flags to decide whether to read or write next.
 */
package nxm.ice.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Native;

public abstract class CoreComponent extends CoreCommon {

/**
 * The core's data flow for the stream flow; Core overrides it.
 */
public abstract int process(Stream si, Stream so);

/**
 * A typed view over a Data's buffer (buf, mode, type, size as the Data keeps them). Numbers are
 * little-endian in the buffer's own type; type 'S' is text, zero-padded.
 */
public static class Value {
	/**
	 * The Value wraps the caller's array itself, so fromD and setS change the bytes the caller
	 * holds.
	 */
	Data data = new Data();

	public Value(byte[] buf, byte mode, byte type, int size)
	{ data.buf = buf; data.mode = mode; data.type = type; data.size = size; }

	public double toD() { return data.toD(); }
	public float toF() { return data.toF(); }
	public int toL() { return data.toL(); }

	/**
	 * A word gives its number in list by findListItem ("QPSK" in the MOD list gives 5, "NONE" in
	 * the FEC list 0); a word not in the list throws; a number stays a number.
	 */
	public int toList(String list)
	{
		// A numeric buffer skips the list lookup and gives its own value as an int.
		if(data.type != 'S') return toL();
		String s = toString().trim();
		// A text that parses as a number, e.g. "3.7", gives 3 by truncation, and the list is not
		// searched.
		try { return (int)Double.parseDouble(s); }
		catch(NumberFormatException e) {
			int item = findListItem(list,s);
			// Only -2 is treated as a miss; any other result is returned as the item.
			if(item == -2) throw new MidasException("Problem finding value="+s+" in list="+list);
			return item;
		}
	}

	public String toString() { return data.toString(); }

	public void fromD(double d)
	{
		// Writes start at byte 0 and cover only the type's width, so a wider buffer keeps its
		// other bytes; the casts drop the fraction.
		ByteBuffer bb = ByteBuffer.wrap(data.buf).order(ByteOrder.LITTLE_ENDIAN);
		switch(data.type) {
			case 'B': bb.put(0,(byte)d); break;
			case 'I': bb.putShort(0,(short)d); break;
			case 'L': bb.putInt(0,(int)d); break;
			case 'X': bb.putLong(0,(long)d); break;
			case 'F': bb.putFloat(0,(float)d); break;
			case 'S': setS(Double.toString(d)); break;
			// Any other type, 'D' included, is written as an 8-byte double.
			default: bb.putDouble(0,d);
		}
	}

	public void fromL(int l)
	{
		// A text buffer takes the integer digits, e.g. "42", rather than the "42.0" that fromD
		// would write.
		if(data.type == 'S') setS(Integer.toString(l));
		else fromD(l);
	}

	/**
	 * Text fills the buffer from the start, cut to its length, and zeros pad the rest; a numeric
	 * buffer takes the number the text reads as.
	 */
	public void setS(String s)
	{
		if(data.type != 'S') { fromD(Double.parseDouble(s)); return; }
		// A text longer than the buffer is cut at the buffer's length.
		byte[] b = s.getBytes();
		int n = min(b.length,data.buf.length);
		System.arraycopy(b,0,data.buf,0,n);
		Arrays.fill(data.buf,n,data.buf.length,(byte)0);
	}
}

/**
 * A byte queue: between a file and a core, or between two cores. The bytes lie in buf[hd..tl) in
 * the byte order of the data file (little-endian, EEEI). Sizes and counts are in bytes, bus widths
 * in bits. rok is true exactly while at least ibw bits are queued, wok exactly while at least obw
 * bits fit. A Stream also reads and writes bit fields, so a partly read first byte (rb bits taken)
 * and a partly written byte at tl (wb bits put) are allowed. The queue never wraps: it is moved
 * back to the start of buf when a write would pass the end.
 */
public static class Buffer {
	public boolean rok, wok;
	/** With useNative, the Native address of buf[0], which CoreNative uses; else 0. */
	public long handle;
	byte[] buf;
	/**
	 * hd and tl are byte indices with hd <= tl; rb counts the bits already read from buf[hd] and
	 * wb the bits already put in buf[tl], each in 0..7.
	 */
	int hd, tl, rb, wb;
	int ibw, obw;
	/** The output channel of the packet being written. */
	int chan;
	/**
	 * Maps Native handles to their Buffers; every access is synchronized on the map, so
	 * registration and lookup can come from different threads.
	 */
	private static final Map<Long,Buffer> handles = new HashMap<>();

	public Buffer(int size, int ibw, int obw, boolean useNative)
	{
		buf = new byte[size];
		this.ibw = ibw; this.obw = obw;
		if(useNative) {
			handle = Native.register(ByteBuffer.wrap(buf));
			synchronized(handles) { handles.put(handle,this); }
		}
		// The new queue is empty, so rok starts false unless ibw is 0 or less.
		flags();
	}

	static Buffer ofHandle(long handle)
	{ synchronized(handles) { return handles.get(handle); } }

	void flags()
	{
		int used = tl - hd;
		// An empty queue starts over at buf[0].
		if(used == 0 && wb == 0) hd = tl = rb = 0;
		// Counts queued bits less those already read, e.g. with ibw 32, 3 bytes queued, rb 0 and
		// wb 4 give 28 bits, so rok is false.
		rok = used*8 + wb - rb >= ibw;
		// Free space is the whole free bytes less the bits already put in the partial byte at tl.
		wok = (buf.length - used)*8 - wb >= obw;
	}

	/** Moves the queued bytes, with a partly written last byte, to the start of buf. */
	void compact()
	{
		if(hd == 0) return;
		// When wb > 0, the partly written byte at tl is carried along too, although it lies past
		// the counted bytes.
		System.arraycopy(buf,hd,buf,0,tl-hd+(wb > 0 ? 1 : 0));
		tl -= hd; hd = 0;
	}

	/** The index where the next appended byte goes, after moving the queue to the start. */
	int wpos()
	{ compact(); return tl; }

	/**
	 * handle plus an index gives the native address of the write or read position; with handle 0,
	 * these are plain indices.
	 */
	long tail() { return handle + wpos(); }
	/**
	 * Counts bytes only, so room ignores the partial bits in rb and wb.
	 */
	int room() { return buf.length - (tl - hd); }
	void put(int bytes) { tl += bytes; flags(); }
	long head() { return handle + hd; }
	int count() { return tl - hd; }
	void take(int bytes) { hd += bytes; flags(); }

	/** Appends as many bytes of the file as fit: the bytes moved, -1 at the end of the file. */
	public int load(DataFile df)
	{
		// wpos compacts first, so n is all the free space, not just the space after tl.
		int n = buf.length - wpos();
		if(n == 0) return 0;
		n = df.read(buf,tl,n);
		// A read of 0 or -1 leaves the queue as it was and passes the result on.
		if(n > 0) put(n);
		return n;
	}

	/** Writes every queued byte to the file: the bytes written. */
	public int unload(DataFile df)
	{
		int n = count();
		if(n == 0) return 0;
		n = df.write(buf,hd,n);
		// After a partial write, only the bytes written are taken; the rest stay queued.
		if(n > 0) take(n);
		return n;
	}

	// Packets: the current packet is the one at the head of the queue.

	/** The little-endian 64-bit word at byte off of the current packet. */
	public long getX(int off)
	{ return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getLong(hd+off); }

	/** Drops the current packet, len bytes. */
	public void rnxt(int len) { take(len); }

	/** wok tells whether a packet of len bytes fits. */
	public void wokLen(int len) { wok = room() >= len; }

	public void setC(int c) { chan = c; }

	/** Commits a packet of len bytes written at the write position (by Dma.b2b). */
	public void wnxt(int len) { put(len); }
}

/**
 * A Buffer read and written in bit fields. Bits go in one order everywhere: bit k of the queue
 * (counted from the oldest) is bit k%8 of byte k/8, and a field of n bits takes the next n bits
 * with the first at its bit 0. So on byte boundaries rdBits(32) gives the little-endian int of
 * the next four bytes, and wrBits(32,v) puts v as a little-endian int.
 */
public static class Stream extends Buffer {
	/**
	 * A Stream made this way has no Native registration and handle 0.
	 */
	public Stream(int size, int ibw, int obw) { this(size,ibw,obw,false); }
	public Stream(int size, int ibw, int obw, boolean useNative) { super(size,ibw,obw,useNative); }

	public int rdBits(int n)
	{
		long v = 0;
		// e.g. rb 6 and n 4 take bits 6..7 of buf[hd] as bits 0..1 of v, step to the next byte,
		// then take its bits 0..1 as bits 2..3.
		for(int got = 0; got < n; ) {
			int k = min(8-rb,n-got);
			// Nothing here checks rok: callers must ensure n bits are queued before reading.
			v |= (long)(((buf[hd] & 0xFF) >> rb) & ((1 << k) - 1)) << got;
			got += k; rb += k;
			if(rb == 8) { hd++; rb = 0; }
		}
		flags();
		return (int)v;
	}

	public void wrBits(int n, int v)
	{
		// Compacts only when the field would run past the end of buf, which keeps the queue's bits
		// in one unbroken run.
		if(tl*8 + wb + n > buf.length*8) compact();
		for(int put = 0; put < n; ) {
			int k = min(8-wb,n-put);
			int bits = (v >>> put) & ((1 << k) - 1);
			// The mask keeps the wb bits already in buf[tl] and clears the bits above them, so
			// stale bytes from earlier use do not mix into the new field.
			buf[tl] = (byte)((buf[tl] & ((1 << wb) - 1)) | (bits << wb));
			put += k; wb += k;
			if(wb == 8) { tl++; wb = 0; }
		}
		flags();
	}

	public int rdL() { return rdBits(32); }
	public float rdF() { return Float.intBitsToFloat(rdBits(32)); }
	public void wrF(float f) { wrBits(32,Float.floatToIntBits(f)); }
	/**
	 * The low 32 bits go first, so the long lands in the queue as little-endian.
	 */
	public void wrX(long x) { wrBits(32,(int)x); wrBits(32,(int)(x >>> 32)); }

	/** Reads one complex 16-bit integer sample (x first) as Q15 floats. */
	public void rdCIF(CxFloat c)
	{
		int w = rdBits(32);
		// The low 16 bits are x and the high 16 bits are y, each sign-extended by its short cast.
		c.x = I2F((short)w);
		c.y = I2F((short)(w >> 16));
	}

	public void rdCIFA(CxFloat[] c, int n)
	{ for(int i=0;i<n;i++) rdCIF(c[i]); }

	/** Writes a complex float as a complex 16-bit integer sample, each part clipped to Q15. */
	public void wrCFI(CxFloat c)
	{ wrBits(32,CI2L(F2I(clipf(c.x,-1.0f,Q15MAX)),F2I(clipf(c.y,-1.0f,Q15MAX)))); }

	public void wrCFIA(CxFloat[] c, int n)
	{ for(int i=0;i<n;i++) wrCFI(c[i]); }
}

/** The largest Q15 value, 32767/32768. */
static final float Q15MAX = 32767.0f/32768.0f;

/**
 * A complex delay line of up to 2^otap samples: get(0) is the newest sample, get(i) the one
 * loaded i loads before it, and taps at or past the length read as zero. The lane, partition and
 * direction arguments describe the card's RAM layout and do not change what this model computes.
 * The phase of getrN is taken on the filter side (RomF2Di.getrN), so getrN reads the tap get reads.
 */
public static class CxTapBuf {
	CxFloat[] taps;
	/**
	 * in is the slot of the newest sample; the ring size is a power of two, so & (length-1) wraps
	 * indices, including the negative ones that in-tap gives.
	 */
	int len, in;

	/**
	 * len starts at the full ring size, so every tap reads a stored sample until setLength
	 * shortens it.
	 */
	public CxTapBuf(int otap, int lanes, int ptap, int dir)
	{ taps = CxFloat.newArray(1 << otap); len = taps.length; }

	public void setLength(int n) { len = n; }

	public void load(CxFloat c)
	{ in = (in+1) & (taps.length-1); taps[in].set(c); }

	public void loadA(CxFloat[] c, int n)
	{ for(int i=0;i<n;i++) load(c[i]); }

	public void get(int tap, CxFloat c)
	{
		if(tap < len) c.set(taps[(in-tap) & (taps.length-1)]);
		else c.setxy(0.0f,0.0f);
	}

	public void getrN(float phase, int tap, CxFloat c) { get(tap,c); }
}

/**
 * A table of filter phases: 2^orow rows (phases) by 2^ocol+1 columns (taps, with one more for a
 * guard tap). Row r of column c holds the filter at (c + r/2^orow) tap spacings from its column
 * 0. getrN(phase,tap) reads the filter at tap+phase, the whole part of the phase moving the
 * column, linearly interpolated between neighbouring rows (past the last row, row 0 of the next
 * column). Entries never set, and columns outside the table, read as zero.
 */
public static class RomF2Di {
	float[][] rom;
	int orow;

	public RomF2Di(int orow, int ocol, int ptap)
	{ this.orow = orow; rom = new float[1 << orow][(1 << ocol) + 1]; }

	public void set(int row, int col, float v) { rom[row][col] = v; }

	public float getrN(float phase, int tap)
	{
		// e.g. 4 rows (orow 2), phase 0.6 and tap 3 give x 2.4 and k 2: row 2 of column 3, blended
		// 0.4 of the way towards row 3. Phase 1.1 gives x 4.4 and k 4, which is row 0 of column 4.
		float x = phase * rom.length;
		int k = (int)Math.floor(x);
		// A negative phase still works: phase -0.1 with 4 rows gives k -1, so row -1&3 is 3 and
		// the column is tap + (-1>>2), i.e. tap-1.
		int row = k & (rom.length-1), col = tap + (k >> orow);
		float a = at(row,col);
		float b = (row+1 < rom.length) ? at(row+1,col) : at(0,col+1);
		return a + (x-k)*(b-a);
	}

	float at(int row, int col)
	{ return (col >= 0 && col < rom[0].length) ? rom[row][col] : 0.0f; }
}

/**
 * A sliding window over the last n loaded values (n up to 2^order; the window starts as zeros):
 * their minimum, maximum, and the middle one, loaded n/2 loads before the newest (rounded down),
 * so a window of 8 gives the value loaded 4 loads ago. An empty window has no values: its minimum
 * is +Infinity and its maximum -Infinity.
 */
public static class StatBuf {
	float[] v;
	/**
	 * len starts at 0, so the window stays empty until setLength; the ring is a power of two in
	 * size, as in CxTapBuf.
	 */
	int len, in;

	public StatBuf(int order) { v = new float[1 << order]; }

	public void setLength(int n) { len = n; }

	public void load(float x) { in = (in+1) & (v.length-1); v[in] = x; }

	float age(int i) { return v[(in-i) & (v.length-1)]; }

	public float getMin()
	{ float m = Float.POSITIVE_INFINITY; for(int i=0;i<len;i++) m = fminf(m,age(i)); return m; }

	public float getMax()
	{ float m = Float.NEGATIVE_INFINITY; for(int i=0;i<len;i++) m = fmaxf(m,age(i)); return m; }

	/**
	 * With len 0 or 1, getMid reads the newest value, age(0).
	 */
	public float getMid() { return age(len >> 1); }
}

/**
 * A memory of 2^order floats at byte addresses: the float at address a is word a/4, and addresses
 * wrap at the end of the memory. The bus widths do not change what the model computes.
 */
public static class Ram {
	float[] m;

	public Ram(int order, int ibw, int obw) { m = new float[1 << order]; }

	/**
	 * addr>>2 drops the byte within the word, so addresses 8..11 all read word 2; the mask then
	 * wraps the word index.
	 */
	public float rdF(int addr) { return m[(addr >> 2) & (m.length-1)]; }

	public void wrF(int addr, float v) { m[(addr >> 2) & (m.length-1)] = v; }
}

/**
 * Copies from the current packet of a Buffer (from byte ioff) to the write position of a Buffer
 * or Stream (plus ooff), at once, so sync has nothing to wait for. With swap on, the bytes of each
 * 16-bit pair are exchanged (big-endian 16-bit samples become little-endian). The address and bus
 * widths do not change what the model computes.
 */
public static class Dma {
	boolean swap;

	public Dma(int rw, int bw) {}

	public void setSwap(boolean swap) { this.swap = swap; }

	/** The packet written stays uncommitted until bo.wnxt. */
	public void b2b(Buffer bi, int ioff, Buffer bo, int ooff, int len)
	{ copy(bi,ioff,bo,ooff,len); }

	/** The bytes are committed to the stream: so gains ooff+len bytes. */
	public void b2s(Buffer bi, int ioff, Stream so, int ooff, int len)
	{ copy(bi,ioff,so,ooff,len); so.put(ooff+len); }

	void copy(Buffer bi, int ioff, Buffer bo, int ooff, int len)
	{
		// Reading is relative to bi's head, and bi is not advanced; the output goes after bo's
		// write position, which wpos may compact first.
		int i = bi.hd + ioff, o = bo.wpos() + ooff;
		System.arraycopy(bi.buf,i,bo.buf,o,len);
		// Pairs are counted from o, so an odd len leaves its last byte unswapped.
		if(swap) for(int k=o; k+1<o+len; k+=2)
			{ byte b = bo.buf[k]; bo.buf[k] = bo.buf[k+1]; bo.buf[k+1] = b; }
	}

	public void sync() {}
}

/**
 * The Viterbi decoder of REC's VHard/VSoft path, for the codes FEC encodes from Modems.getFECLUT:
 * the V27 family (one input bit a step, code word (p0<<1)|p1) or, with vflg bit 2, TCM (two input
 * bits a step, three code bits). The encoder's 7-bit window holds the newest input bits at bit 0,
 * so a trellis state is the 7-nb older bits and the code word of a branch is the table entry at
 * (state<<nb)|input.
 * <p>
 * bi holds one field per code bit, field k for code bit k: 1 bit (hard), or 3 (vflg bit 0) or 4
 * (vflg bit 1) bits of offset binary whose top bit is the hard decision, as IO2P and IN2P read
 * them. A field costs its value where the branch sends 0 and max-value where it sends 1. pflg bit
 * 3 marks a punctured step: bi then holds one field, the code bit that pflg bits 1..0 select (1 is
 * p1, 2 is p0).
 * <p>
 * Each call adds one step. From step DEPTH on, the survivor of the best state is traced back
 * DEPTH-1 steps and the input bits of that step come back with bit 3 set, so the output lags the
 * input by DEPTH-1 steps. vflg bit 3 descrambles output bit 0 as REC's table path does.
 */
public static class Viterbi {
	public static final int DEPTH = 96;
	/**
	 * nb is the input bits and nc the code bits of a step, hb the state bits, ns the state count,
	 * ir the next row of dec to fill, and full the steps seen, up to DEPTH; scrc and scrv are the
	 * descrambler's run counter and bit history.
	 */
	int nb, nc, hb, ns, ir, full, scrc, scrv;
	int[] lut, pm, pmn, bm = new int[8];
	byte[][] dec;

	public int process(int bi, int pflg, int vflg)
	{
		// The tables are built on the first call from that call's vflg bit 2, so later calls
		// cannot switch code.
		if(lut == null) {
			lut = new int[1<<9];
			int fec = getBit(vflg,2) ? nxm.ice.core.Modefs.FEC_TCM : nxm.ice.core.Modefs.FEC_V27;
			int iom = nxm.ice.core.Modems.getFECLUT(fec,lut,null);
			// getFECLUT's result packs nb in its low byte and nc in the next byte.
			nb = iom & 0xFF;
			nc = (iom >> 8) & 0xFF;
			// Both codes look at a 7-bit window (genLUT's fecE), nb bits of it new each step.
			hb = 7 - nb;
			ns = 1 << hb;
			pm = new int[ns];
			pmn = new int[ns];
			dec = new byte[DEPTH][ns];
			// The encoder starts from state 0.
			Arrays.fill(pm,1,ns,1<<20);
		}
		// e.g. with vflg bit 1, w is 4 and vmax 15: a field of 12 costs 12 for a sent 0 and 3 for
		// a sent 1.
		int w = getBit(vflg,1) ? 4 : getBit(vflg,0) ? 3 : 1, vmax = (1 << w) - 1;
		boolean punc = getBit(pflg,3);
		// pflg low bits 1 give pshf 0 (p1, bit 0 of the code word); 2 or 3 give pshf 1 (p0, bit
		// 1).
		int nf = punc ? 1 : nc, pshf = (pflg & 3) >> 1;
		// bm[c] is the cost of hearing code word c. e.g. hard V27 with bi 0b10: c 2 costs 0+0 and
		// c 1 costs 1+1.
		for(int c=0; c<(1 << nf); c++) {
			bm[c] = 0;
			for(int k=0; k<nf; k++) {
				int v = (bi >> (k*w)) & vmax;
				bm[c] += getBit(c,k) ? vmax - v : v;
			}
		}
		// Add-compare-select: state s is entered from state (s | b<<hb) >> nb for each b.
		byte[] row = dec[ir];
		int best = 0;
		for(int s=0; s<ns; s++) {
			pmn[s] = Integer.MAX_VALUE;
			for(int b=0; b<(1 << nb); b++) {
				int i = s | (b << hb), o = lut[i];
				// A punctured step reduces the branch's code word to the one bit that was
				// received, so bm is indexed by 0 or 1 only.
				int m = pm[i >> nb] + bm[punc ? (o >> pshf) & 1 : o];
				// The strict < keeps the first b on ties.
				if(m < pmn[s]) { pmn[s] = m; row[s] = (byte)b; }
			}
			if(pmn[s] < pmn[best]) best = s;
		}
		// Subtracting the best metric makes it 0 and keeps the metrics from growing step after
		// step.
		for(int s=0; s<ns; s++) pm[s] = pmn[s] - pmn[best];
		// ir advances after the row is written, so dec[(ir-1) mod DEPTH] is always the newest
		// step.
		ir = (ir + 1) % DEPTH;
		if(full < DEPTH) full++;
		if(full < DEPTH) return 0;
		int s = best;
		// Walks from the best state back through DEPTH-1 stored decisions, rebuilding each
		// predecessor with the same formula the add-compare-select step uses.
		for(int k=1; k<DEPTH; k++) s = (s | (dec[(ir - k + DEPTH) % DEPTH][s] << hb)) >> nb;
		// The low nb bits of a state are the newest input bits, i.e. the bits of the step that
		// entered it.
		int d = s & ((1 << nb) - 1);
		if(getBit(vflg,3)) {
			// scr0 mixes two history bits with a bit that is set while scrc is 31; scrc restarts
			// whenever history bits 1 and 9 differ.
			int scr0 = getBits(scrv,3,3) ^ getBits(scrv,20,20) ^ ((scrc == 31) ? 1 : 0);
			scrc = (getBit(scrv,1) != getBit(scrv,9)) ? 0 : scrc+1;
			// The decoded bit is shifted in before it is descrambled, so the history follows the
			// received, scrambled bits.
			scrv = (scrv << 1) | ((d & 1) << 1);
			d ^= scr0;
		}
		// Bit 3 marks a decoded output; the warm-up calls return 0.
		return 0x8 | d;
	}
}

}
