package nxm.sys.inc;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;

/**
 * Stand-in for the host framework's packet handler interface: a DataFile with a handler sends its
 * open, close, seek, read and write through it. Offsets and counts are data bytes.
 */
public interface PacketHandler {
	public void open(DataFile df);
	public void close(DataFile df);
	public void seek(DataFile df,double boffset);
	/** buf null means the Native address lbuf, with boff the offset from it. */
	public int read(DataFile df,byte[] buf,int boff,int bytes,long lbuf);
	public int write(DataFile df,byte[] buf,int boff,int bytes,long lbuf);
	public String getConfiguration(DataFile df);
	/** Makes df.hp, the detached packet header file of the given name. */
	public void setFileName(DataFile df,FileName fn);
	public double packetToDataOffset(DataFile df,double boffset);
	public boolean hasHeader();
	public String listHeader();
}
