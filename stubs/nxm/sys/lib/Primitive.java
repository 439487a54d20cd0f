package nxm.sys.lib;

/** Stand-in for the host framework's primitive base class: the shell calls open, process until 9, close. */
public class Primitive {
	public Args MA;
	public MidasContext M=Shell.getMidasContext();
	public int xfer;

	public int open() {
		return 0;
	}
	/** Returns 0 when it did work, -1 when there is nothing to do yet, 9 when finished. */
	public int process() {
		return 9;
	}
	public int close() {
		return 0;
	}
}
