package nxm.sys.lib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the host framework's conversion routines: packing numbers into byte arrays, byte
 * swaps, number text, and tables from text. A rep byte 'I' (IEEE) is big-endian, 'E' (EEEI)
 * little-endian; without a rep, packing is little-endian.
 */
public class Convert {
	private static void pack(byte[] buf,int off,long v,int n,byte rep) {
		for (int i=0; i<n; i++) buf[off+(rep=='I'?n-1-i:i)]=(byte)(v>>(8*i));
	}
	private static long unpack(byte[] buf,int off,int n,byte rep) {
		long v=0;
		for (int i=n-1; i>=0; i--) v=(v<<8)|(buf[off+(rep=='I'?n-1-i:i)]&0xff);
		return v;
	}

	public static void packI(byte[] buf,int off,short v) {
		pack(buf,off,v,2,(byte)'E');
	}
	public static void packI(byte[] buf,int off,short v,byte rep) {
		pack(buf,off,v,2,rep);
	}
	public static void packL(byte[] buf,int off,int v) {
		pack(buf,off,v,4,(byte)'E');
	}
	public static void packL(byte[] buf,int off,int v,byte rep) {
		pack(buf,off,v,4,rep);
	}
	public static void packX(byte[] buf,int off,long v) {
		pack(buf,off,v,8,(byte)'E');
	}
	public static void packX(byte[] buf,int off,long v,byte rep) {
		pack(buf,off,v,8,rep);
	}
	public static void packF(byte[] buf,int off,float v) {
		pack(buf,off,Float.floatToIntBits(v),4,(byte)'E');
	}
	public static short unpackI(byte[] buf,int off,byte rep) {
		return (short)unpack(buf,off,2,rep);
	}
	public static int unpackL(byte[] buf,int off,byte rep) {
		return (int)unpack(buf,off,4,rep);
	}
	public static long unpackX(byte[] buf,int off,byte rep) {
		return unpack(buf,off,8,rep);
	}

	/** Reverses the bytes of count 2-byte elements from off. */
	public static void swap2(byte[] buf,int off,int count) {
		swap(buf,off,count,2);
	}
	/** Reverses the bytes of count 4-byte elements from off. */
	public static void swap4(byte[] buf,int off,int count) {
		swap(buf,off,count,4);
	}
	private static void swap(byte[] buf,int off,int count,int n) {
		for (int e=off; e<off+count*n; e+=n) {
			for (int i=0; i<n/2; i++) {
				byte b=buf[e+i]; buf[e+i]=buf[e+n-1-i]; buf[e+n-1-i]=b;
			}
		}
	}

	/** Hexadecimal text, e.g. 0x104D77. */
	public static String l2x(int v) {
		return "0x"+Integer.toHexString(v).toUpperCase();
	}
	/** An integer from decimal or 0x hexadecimal text. */
	public static int s2l(String s) {
		return (int)(long)Long.decode(s.trim());
	}

	/**
	 * A table from text such as {KEY=VALUE,KEY={A=1,B=2}}, or from the file of that name holding
	 * such text.
	 */
	public static Table o2t(String text,MidasContext ctx) {
		String s=text.trim();
		if (!s.startsWith("{")) {
			try {
				s=Files.readString(Path.of(s)).trim();
			} catch (IOException e) {
				ctx.error("Cannot read table file "+text+": "+e.getMessage());
			}
		}
		int[] pos={0};
		return parse(s,pos);
	}
	private static Table parse(String s,int[] pos) {
		Table t=new Table();
		pos[0]++;					// the opening brace
		while (pos[0]<s.length()&&s.charAt(pos[0])!='}') {
			int eq=s.indexOf('=',pos[0]);
			String key=s.substring(pos[0],eq).trim();
			pos[0]=eq+1;
			while (Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
			if (s.charAt(pos[0])=='{') {
				t.put(key,parse(s,pos));
				while (s.charAt(pos[0])!=','&&s.charAt(pos[0])!='}') pos[0]++;
			} else {
				int end=pos[0];
				while (s.charAt(end)!=','&&s.charAt(end)!='}') end++;
				t.put(key,s.substring(pos[0],end).trim());
				pos[0]=end;
			}
			if (s.charAt(pos[0])==',') pos[0]++;
		}
		pos[0]++;					// the closing brace
		return t;
	}
}
