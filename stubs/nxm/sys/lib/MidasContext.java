package nxm.sys.lib;

/** Stand-in for the host framework's context object (Primitive.M): errors and warnings. */
public class MidasContext {
	public void error(String msg) {
		throw new MidasException(msg);
	}
	public void warning(String msg) {
		System.out.println("Warning: "+msg);
	}
}
