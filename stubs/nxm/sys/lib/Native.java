package nxm.sys.lib;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Stand-in for the host framework's native memory access: no real native memory. An address is
 * (id<<32)+offset into a registered block of Java memory, so addr+n stays inside the block.
 */
public class Native {
	private static final ArrayList<ByteBuffer> blocks=new ArrayList<>();

	public static long alloc(int bytes) {
		return register(ByteBuffer.allocate(bytes));
	}
	public static synchronized void free(long addr) {
		blocks.set((int)(addr>>32)-1,null);
	}
	/** An address for existing memory, e.g. a mapped file or a wrapped byte array. */
	public static synchronized long register(ByteBuffer bb) {
		blocks.add(bb);
		return (long)blocks.size()<<32;
	}
	/** A view of the bytes at addr+off. */
	static synchronized ByteBuffer buffer(long addr,int off,int bytes) {
		ByteBuffer bb=blocks.get((int)(addr>>32)-1).duplicate();
		int pos=(int)addr+off;
		bb.limit(pos+bytes).position(pos);
		return bb;
	}
	/** Array to address. */
	public static void ja2p(byte[] a,int aoff,long addr,int poff,int bytes) {
		buffer(addr,poff,bytes).put(a,aoff,bytes);
	}
	/** Address to array. */
	public static void p2ja(long addr,int poff,byte[] a,int aoff,int bytes) {
		buffer(addr,poff,bytes).get(a,aoff,bytes);
	}
}
