/*
 * Sends UDP datagrams whose bytes sit in native memory. nioOpen makes a connected DatagramChannel
 * and returns a small integer handle kept in socks. nioSend copies a native block into a Java
 * array and writes it as one datagram on that handle's channel, and nioClose removes the channel
 * and closes it. nioAlloc and nioFree pass straight through to Native.
 */
package nxm.ice.lib;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;
import nxm.sys.lib.Native;

/**
 *A class for network output of UDP packets from native buffers.
 */
public class NetIO {
	public static final int OUTPUT=2;
	public static final int UDP=4;

	private boolean blocking;			// true if sends wait for room in the socket
	private Map<Integer,DatagramChannel> socks=new HashMap<Integer,DatagramChannel>();
	private int nextSock=1;				// handle for the next socket opened

/**
 * Creates a network I/O manager.
 * @param blocking true if sends wait until the socket takes the packet
 */
public NetIO(boolean blocking) {
	this.blocking=blocking;
}

/**
 * Opens a socket to a network URL.
 * @param url URL of the form udp://HOST:PORT
 * @param port local port to send from, 0 for any
 * @param flags OUTPUT|UDP, the only mode of this class
 * @return socket handle above 0, or -1 if the URL is bad or the socket cannot be opened
 */
public int nioOpen(String url,int port,int flags) {
	try {
		URI uri=new URI(url);
		// A missing host or port throws here; an unknown host is left unresolved.
		InetSocketAddress to=new InetSocketAddress(uri.getHost(),uri.getPort());
		if(to.isUnresolved()) return -1;
		DatagramChannel ch=DatagramChannel.open();
		// Port 0 lets the system pick the local port.
		ch.bind(new InetSocketAddress(port));
		// Connecting fixes the destination, so write sends every datagram there without an
		// address.
		ch.connect(to);
		ch.configureBlocking(blocking);
		socks.put(nextSock,ch);
		// Handles start at 1 and only go up, so a closed handle is not handed out again.
		return nextSock++;
	} catch(Exception e) {
		return -1;
	}
}

/**
 * Allocates a native buffer for packets.
 * @param bytes size of buffer
 * @return native address of buffer
 */
public long nioAlloc(int bytes) {
	return Native.alloc(bytes);
}

/**
 * Sends bytes from a native buffer as one datagram.
 * @param sock socket handle from nioOpen
 * @param flags unused, 0
 * @param addr native address of packet
 * @param bytes packet length
 * @param flags2 unused, 0
 * @return bytes sent, 0 if a non-blocking socket had no room, -1 on error
 */
public int nioSend(int sock,int flags,long addr,int bytes,int flags2) {
	byte[] pkt=new byte[bytes];
	Native.p2ja(addr,0,pkt,0,bytes);
	try {
		// A non-blocking channel returns 0 when the datagram cannot go out now; a blocking one
		// waits and returns the full length.
		return socks.get(sock).write(ByteBuffer.wrap(pkt));
	} catch(IOException e) {
		return -1;
	}
}

/**
 * Closes a socket; a handle that is not open is ignored.
 * @param sock socket handle from nioOpen
 * @return 0
 */
public int nioClose(int sock) {
	DatagramChannel ch=socks.remove(sock);
	try {
		if(ch!=null) ch.close();
	} catch(IOException e) {}
	return 0;
}

/**
 * Frees a native buffer from nioAlloc.
 * @param addr native address of buffer
 */
public void nioFree(long addr) {
	Native.free(addr);
}

}
