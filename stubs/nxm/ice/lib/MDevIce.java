// Stand-in for the card's device library. No card is here: the configuration text is the
// stand-in's own plain form, the card stands ready once opened, and the card's DMA memory is
// the memory of a ramd: file.
package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.DataFile;

public class MDevIce {

// An alias PIC<devno><pm> such as "PIC1AUTO" gives "ICEPIC,DEVNO=1,IOM=NONE,PM=AUTO".
public static String getConfig(Args args, String alias)
{
	int i = 3;
	while(i < alias.length() && Character.isDigit(alias.charAt(i))) i++;
	return "ICEPIC,DEVNO="+alias.substring(3,i)+",IOM=NONE,PM="+alias.substring(i);
}

// The stand-in card takes nothing from its configuration text.
public MDevIce(Args args, String config)
{}

public int open()
{ return 1; }

public DevIce.DmaMap mapFile(DataFile df)
{ return new DevIce.DmaMap(df.getMapped()); }

public int close()
{ return 0; }

} /// class MDevIce
