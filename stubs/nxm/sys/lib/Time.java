package nxm.sys.lib;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** Stand-in for the host framework's time: whole and fractional seconds since 1970 (UTC). */
public class Time {
	private double wsec,fsec;

	public Time(double wsec,double fsec) {
		this.wsec=wsec;
		this.fsec=fsec;
		normalize();
	}
	/** Seconds now. */
	public static double current() {
		Instant now=Instant.now();
		return now.getEpochSecond()+now.getNano()*1e-9;
	}
	public static void sleep(double sec) {
		try {
			Thread.sleep((long)(sec*1000),(int)(sec*1e9%1e6));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	public double getWSec() {
		return wsec;
	}
	public double getFSec() {
		return fsec;
	}
	public Time fromCurrent() {
		Instant now=Instant.now();
		wsec=now.getEpochSecond();
		fsec=now.getNano()*1e-9;
		return this;
	}
	public Time addSec(double sec) {
		fsec+=sec;
		normalize();
		return this;
	}
	private void normalize() {
		double w=Math.floor(fsec);
		wsec+=w;
		fsec-=w;
	}
	/** As yyyy:MM:dd::HH:mm:ss.fff with the given number of decimals. */
	public String toString(int decimals) {
		double scale=Math.pow(10,decimals);
		long frac=Math.round(fsec*scale);
		long whole=(long)wsec;
		if (frac>=scale) { whole++; frac-=(long)scale; }
		String s=DateTimeFormatter.ofPattern("yyyy:MM:dd::HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(whole));
		return decimals>0?s+"."+String.format("%0"+decimals+"d",frac):s;
	}
}
