package nxm.sys.lib;

/** Stand-in for the host framework's error exception: the shell prints its message and fails. */
public class MidasException extends RuntimeException {
	public MidasException(String msg) {
		super(msg);
	}
}
