// Stand-in for the card's device classes: a DMA map is a Native address onto the mapped
// memory of a ramd: file.
package nxm.ice.lib;

import java.nio.MappedByteBuffer;
import nxm.sys.lib.Native;

public class DevIce {

public static class DmaMap {
	public long bytes;
	MappedByteBuffer mem;
	long addr;

	DmaMap(MappedByteBuffer mem)
	{
		this.mem = mem;
		bytes = mem.capacity();
		addr = Native.register(mem);
	}

	public long getVirtualAddress(long offset, int bytes)
	{ return addr+offset; }

	public void close()
	{
		mem.force();
		Native.free(addr);
	}
}

} /// class DevIce
