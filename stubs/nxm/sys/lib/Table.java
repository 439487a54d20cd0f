package nxm.sys.lib;

import java.util.LinkedHashMap;

/** Stand-in for the host framework's table: keys in the order given, values text or nested tables. */
public class Table {
	private LinkedHashMap<String,Object> map=new LinkedHashMap<>();
	private String mode;

	public void setMode(String mode) {
		this.mode=mode;
	}
	void put(String key,Object value) {
		map.put(key,value);
	}
	public String[] getKeys() {
		return map.keySet().toArray(new String[0]);
	}
	/** A String, or a nested Table. */
	public Object get(String key) {
		return map.get(key);
	}
	/** The value as Data: type 'D' when it is a number, else text. */
	public Data getData(String key) {
		String v=map.get(key).toString();
		try {
			return new Data(Double.parseDouble(v));
		} catch (NumberFormatException e) {
			return new Data(v);
		}
	}
}
