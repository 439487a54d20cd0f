/*
 * Names and steps through a numbered series of files that share one base name, with a four-digit
 * index placed before the extension. The constructor splits the name once into head and tail.
 * getSFN joins them around an index, and nextIndex and isTop move the current index up to a limit.
 * setTop depends on setTL and setDur being called first: it opens each file from the current index
 * to read its start time and sample spacing, sets the top index, and moves the current index back
 * to where playing begins.
 */
package nxm.ice.lib;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

/**
 *A class for the file names of an archive of numbered files. The archive of "NAME.EXT" is the
 *sequence NAME_0001.EXT, NAME_0002.EXT, ... in time order (NAME_0001 ... without an extension).
 */
public class ArchSFN {
	private Primitive prim;				// primitive opening the files
	private String head;				// file name up to the index
	private String tail;				// file name after the index
	private int index;					// index of the current file
	private int topIndex=Integer.MAX_VALUE;	// index of the last file to play
	private int tl=1;					// transfer length in elements
	private double dur;					// duration to play in seconds

/**
 * Creates the file names of an archive.
 * @param prim primitive opening the files
 * @param name archive name; its extension follows the index
 * @param archsf index of the first file, or -1 for the first file of the archive
 */
public ArchSFN(Primitive prim,String name,int archsf) {
	this.prim=prim;
	int dot=name.lastIndexOf('.');
	// A dot before the last path separator belongs to a directory, not to an extension.
	if(dot<=Math.max(name.lastIndexOf('/'),name.lastIndexOf('\\'))) dot=name.length();
	head=name.substring(0,dot)+"_";
	tail=name.substring(dot);
	// Any archsf of 0 or below starts at file 1, not only -1.
	index=(archsf>0 ? archsf : 1);
}

/**
 * Gets the file name of the current file.
 */
public String getSFN() {
	return getSFN(index);
}

/**
 * Gets the file name of a file of the archive.
 * @param index file index
 */
public String getSFN(int index) {
	// %04d pads to four digits, e.g. head "a/b_", index 7 and tail ".tmp" give a/b_0007.tmp;
	// indices past 9999 take more digits.
	return head+String.format("%04d",index)+tail;
}

/**
 * Gets the index of the current file.
 */
public int getIndex() {
	return index;
}

/**
 * Moves to the next file.
 * @return index of the next file
 */
public int nextIndex() {
	return ++index;
}

/**
 * Queries whether the current file is past the top set by setTop.
 */
public boolean isTop() {
	return index>topIndex;
}

/**
 * Sets the transfer length in elements; a file plays only if a whole transfer fits before the top.
 */
public void setTL(int tl) {
	this.tl=tl;
}

/**
 * Sets the duration in seconds that playing covers before the top.
 */
public void setDur(double dur) {
	this.dur=dur;
}

/**
 * Sets the top time, where playing stops, and moves back to the file where playing starts.
 * @param time top time in seconds
 */
public void setTop(double time) {
	// Scans the files from the current one in time order. The top file is the last one whose
	// first transfer ends by the top time; playing starts at the last file starting by time-dur,
	// e.g. 10 s files from 0, top 35 and dur 12 play the files starting at 20 and 30.
	int start=index;
	// If the first file cannot be opened or ends after time, topIndex stays one below the current
	// index, so isTop is true at once.
	topIndex=index-1;
	for(int i=index;;i++) {
		DataFile df=new DataFile(prim,getSFN(i),"","",0);
		df.open(128);
		// The scan stops at the first file that will not open, so a gap in the numbering ends the
		// archive.
		if(!df.isOpen) break;
		Time t=df.getTime();
		double t0=t.getWSec()+t.getFSec();
		// tl elements at getXDelta seconds each give the time at which the first transfer of this
		// file ends.
		double tend=t0+tl*df.getXDelta();
		df.close();
		if(tend>time) break;
		topIndex=i;
		if(t0<=time-dur) start=i;
	}
	index=start;
}

}
