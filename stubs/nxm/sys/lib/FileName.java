package nxm.sys.lib;

/** Stand-in for the host framework's file name class: holds a file name. */
public class FileName {
	private String name;

	public FileName(String name) {
		this.name=name;
	}
	public String toString() {
		return name;
	}
}
