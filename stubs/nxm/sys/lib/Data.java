package nxm.sys.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the host framework's data buffer: mode 'S' scalar or 'C' complex, type 'B','I','L',
 * 'X','F','D' (numbers, little-endian in buf), 'P','N' (bits) or 'S' (text); size in elements.
 */
public class Data {
	public byte[] buf=new byte[0];
	public byte mode='S';
	public byte type='D';
	public int size;

	public Data() {
	}
	public Data(String s) {
		type='S';
		buf=s.getBytes();
		size=buf.length;
	}
	public Data(double v) {
		this('D',1);
		bb().putDouble(v);
	}
	public Data(float v) {
		this('F',1);
		bb().putFloat(v);
	}
	public Data(int v) {
		this('L',1);
		bb().putInt(v);
	}
	public Data(float[] v) {
		this('F',v.length);
		bb().asFloatBuffer().put(v);
	}
	public Data(int[] v) {
		this('L',v.length);
		bb().asIntBuffer().put(v);
	}
	public Data(short[] v) {
		this('I',v.length);
		bb().asShortBuffer().put(v);
	}
	public Data(byte[] v) {
		type='B';
		buf=v;
		size=v.length;
	}
	private Data(char type,int n) {
		this.type=(byte)type;
		setSize(n);
	}
	/** This Data's buffer, little-endian. */
	private ByteBuffer bb() {
		return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
	}

	public void setType(byte type) {
		this.type=type;
		setSize(size);
	}
	/** Allocates room for n elements (a text Data at least 256 bytes). */
	public void setSize(int n) {
		size=n;
		int bps=getBPS((char)type)*(mode=='C'?2:1);
		int bytes=bps<0?(-bps*n+7)/8:bps*n;
		if (type=='S') bytes=Math.max(bytes,256);
		buf=new byte[bytes];
	}

	public double toD() {
		ByteBuffer b=bb();
		switch (type) {
			case 'B': return b.get(0);
			case 'I': return b.getShort(0);
			case 'L': return b.getInt(0);
			case 'X': return b.getLong(0);
			case 'F': return b.getFloat(0);
			case 'D': return b.getDouble(0);
			default: return Double.parseDouble(toString().trim());
		}
	}
	public float toF() {
		return (float)toD();
	}
	public int toL() {
		return type=='X'?(int)bb().getLong(0):(int)toD();
	}
	/** Text up to the first zero byte, or the first value as text. */
	public String toString() {
		if (type!='S') return type=='D'||type=='F'?Double.toString(toD()):Long.toString((long)toD());
		int n=0;
		while (n<buf.length&&buf[n]!=0) n++;
		return new String(buf,0,n);
	}

	/** Bytes per scalar; the bit types give minus their bits (P -1, N -4). */
	public static int getBPS(char type) {
		switch (type) {
			case 'B': case 'S': return 1;
			case 'I': return 2;
			case 'L': case 'F': return 4;
			case 'X': case 'D': return 8;
			case 'P': return -1;
			case 'N': return -4;
			default: throw new MidasException("Unknown data type "+type);
		}
	}
}
