// Stand-in for the native core libraries behind every CPU, VHS and ICE core class. No native
// code is here, so allocNative puts the core's own JVM model in place of the native core, and
// the native stream functions move data through the Native addresses of the queues that a
// CoreComponent.Buffer made with useNative keeps. The card's float format is an IEEE word in
// the card's big-endian order.
package nxm.ice.lib;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Native;

public class CoreNative extends Core {

	String config;
	Core jvm;

// The CPU, VHS and ICE classes declare this native; the stand-in never calls it.
public long alloc()
{ return 0; }

public void allocNative(String config)
{
	// nxm.ice.core.LRS$CPU gives the model nxm.ice.core.LRS$JVM.
	Class<?> outer = getClass().getEnclosingClass();
	this.config = config;
	jvm = CoreFactory.getCore(outer.getPackageName(),outer.getSimpleName(),CoreFactory.JVM);
}

public int set(String key, Value value)
{ return jvm.set(key,value); }

public int get(String key, Value value)
{ jvm.name = name; return jvm.get(key,value); }

public int open()
{ return jvm.open(); }

public int process(Stream si, Stream so)
{
	// Between calls the queues of float streams hold the card's format (Core.load converts
	// after a read, Core.unload before a write), so the model gets floats for its run only.
	boolean fi = cardFloats(1), fo = cardFloats(2);
	int oc = so.count();
	if(fi) fptx2fp(si.head(),si.count());
	int status = jvm.process(si,so);
	if(fi) fp2fptx(si.head(),si.count());
	if(fo) fp2fptx(so.head()+oc,so.count()-oc);
	return status;
}

public int process(Buffer bi, Stream si, Buffer bo, Stream so)
{ return jvm.process(bi,si,bo,so); }

public int close()
{ return jvm.close(); }

private boolean cardFloats(int n)
{ return halo.impl >= 5 && ((halo.fmts >> ((n-1)*8)) & 0x07) == 6; }

public static long loadStreamBuffer(long handle)
{ return Buffer.ofHandle(handle).tail(); }

public static int loadStreamAvail(long handle)
{ return Buffer.ofHandle(handle).room(); }

public static int loadStreamStatus(long handle, int status)
{
	if(status > 0) Buffer.ofHandle(handle).put(status);
	return status;
}

public static long unloadStreamBuffer(long handle)
{ return Buffer.ofHandle(handle).head(); }

public static int unloadStreamAvail(long handle)
{ return Buffer.ofHandle(handle).count(); }

public static int unloadStreamStatus(long handle, int status)
{
	if(status > 0) Buffer.ofHandle(handle).take(status);
	return status;
}

public static void fp2fptx(long lbuf, int bytes)
{ swap4(lbuf,bytes); }

public static void fptx2fp(long lbuf, int bytes)
{ swap4(lbuf,bytes); }

// Reverses the byte order of each whole 4-byte word, so each of the two conversions undoes the
// other. An end-of-file status (-1) converts nothing.
private static void swap4(long lbuf, int bytes)
{
	if(bytes <= 0) return;
	byte[] w = new byte[bytes];
	Native.p2ja(lbuf,0,w,0,bytes);
	Convert.swap4(w,0,bytes/4);
	Native.ja2p(w,0,lbuf,0,bytes);
}

} /// class CoreNative
