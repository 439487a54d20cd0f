package nxm.sys.lib;

/** Stand-in for the host framework's list parser: items of comma-separated lists. */
public class Parser {
	/** The item at 1-based position index-base, e.g. get("JVM,CPU",0,-1) gives "JVM". */
	public static String get(String list,int index,int base) {
		return list.split(",")[index-base-1];
	}

	/** The bit of key's 0-based position in the list, or def when it is not there. */
	public static int mask(String list,String key,int def) {
		int i=find(list,key);
		return i<0?def:1<<i;
	}

	/** The 0-based position of key in the list (case ignored), -1 when absent. */
	static int find(String list,String key) {
		String[] items=list.split(",");
		for (int i=0; i<items.length; i++) if (items[i].trim().equalsIgnoreCase(key.trim())) return i;
		return -1;
	}
}
