package nxm.sys.lib;

import java.util.HashMap;

/**
 * Stand-in for the host framework's primitive arguments: parameters NAME=value and switches
 * /NAME=value or /NAME (a bare switch is 1, i.e. true). Names are case-insensitive.
 */
public class Args {
	public String option;
	private HashMap<String,String> values=new HashMap<>();

	public Args(String option,String... words) {
		this.option=option;
		for (String w : words) {
			int i=w.indexOf('=');
			if (i<0&&!w.startsWith("/")) throw new MidasException("Bad argument "+w+": not NAME=value or /SWITCH");
			if (i<0) values.put(w.toUpperCase(),"1");
			else values.put(w.substring(0,i).toUpperCase(),w.substring(i+1));
		}
	}

	/** The value upper-cased, "" when absent. */
	public String getS(String name) {
		return getS(name,"");
	}
	public String getS(String name,String def) {
		String v=values.get(name.toUpperCase());
		return v==null?def:v.toUpperCase();
	}
	/** The value with its case kept, "" when absent. */
	public String getCS(String name) {
		String v=values.get(name.toUpperCase());
		return v==null?"":v;
	}
	public int getL(String name) {
		return getL(name,0);
	}
	public int getL(String name,int def) {
		return isPresent(name)?Convert.s2l(getS(name)):def;
	}
	public double getD(String name) {
		return getD(name,0.0);
	}
	public double getD(String name,double def) {
		return isPresent(name)?Double.parseDouble(getS(name)):def;
	}
	/** True when present and not 0 or false. */
	public boolean getState(String name) {
		String v=getS(name,"0");
		return !v.equals("0")&&!v.equals("FALSE");
	}
	public boolean isPresent(String name) {
		return values.containsKey(name.toUpperCase());
	}
	/** The 1-based position of the value in the comma list, def when absent. */
	public int getChoice(String name,String list,int def) {
		return getSelectionIndex(name,list,def,0);
	}
	public int getSelectionIndex(String name,String list,int def) {
		return getSelectionIndex(name,list,def,0);
	}
	/** The 1-based position of the value in the comma list plus base, def when absent. */
	public int getSelectionIndex(String name,String list,int def,int base) {
		if (!isPresent(name)) return def;
		return position(name,list,getS(name))+1+base;
	}
	/** Bit k set for each value (comma-separated) at 0-based position k of the list, def when absent. */
	public int getOptionMask(String name,String list,int def) {
		if (!isPresent(name)) return def;
		int mask=0;
		for (String v : getS(name).split(",")) mask|=1<<position(name,list,v);
		return mask;
	}
	private int position(String name,String list,String value) {
		int i=Parser.find(list,value);
		if (i<0) throw new MidasException("Bad "+name+"="+value+", not one of "+list);
		return i;
	}

	/** The input file named by the parameter (not opened). */
	public DataFile getDataFile(String name,String types,String formats,int flags) {
		return new DataFile(null,getCS(name),types,formats,flags);
	}
	/** The output file named by the parameter, its header and packet handler from the template (not opened). */
	public DataFile getDataFile(String name,DataFile template,int flags) {
		DataFile df=new DataFile(null,getCS(name),"","",flags);
		df.copyHeader(template);
		df.setOutput(true);
		return df;
	}
}
