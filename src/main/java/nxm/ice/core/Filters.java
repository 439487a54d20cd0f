/*
 * Builds complex FIR taps: genFirKais forms real Kaiser-windowed sinc taps h, then divides them by
 * their sum and rotates each one by fc. bessel0 supplies the window values by summing its series
 * until a term falls below 1e-12 of the total.
 */
package nxm.ice.core;

public class Filters {

/**
 * A Kaiser-window lowpass FIR of ntaps taps with unit gain at DC, shifted to fc, written complex:
 * tap n has its real part at ctap[2n] and its imaginary part at ctap[2n+1] (so ctap holds 2*ntaps
 * floats). Frequencies are in cycles per sample: the passband is fw wide (edges at +-fw/2), the
 * transition band trans wide above it, and the ideal cutoff lies in the middle of the transition,
 * at (fw+trans)/2. The window's beta comes from the stopband attenuation atten in dB (Kaiser's
 * formula). type is the filter kind, 1 (this lowpass) in every caller.
 */
public static void genFirKais(int type, double fw, double fc, double trans, double atten,
	float[] ctap, int ntaps)
{
	double beta = (atten > 50) ? 0.1102*(atten-8.7)
		: (atten >= 21) ? 0.5842*Math.pow(atten-21,0.4) + 0.07886*(atten-21) : 0.0;
	double fcut = (fw+trans)/2, mid = (ntaps-1)/2.0, sum = 0;
	double[] h = new double[ntaps];
	for(int n=0;n<ntaps;n++)
	{
		// With ntaps 1, mid is 0 and r is set to 0 directly, which avoids a division by zero.
		double t = n - mid, r = (mid > 0) ? t/mid : 0;
		// At the centre tap, sin(2πf t)/(πt) tends to 2f, so t==0 takes that limit rather than
		// dividing by zero; this tap exists only for odd ntaps.
		double s = (t == 0) ? 2*fcut : Math.sin(2*Math.PI*fcut*t)/(Math.PI*t);
		h[n] = s * bessel0(beta*Math.sqrt(1-r*r)) / bessel0(beta);
		sum += h[n];
	}
	for(int n=0;n<ntaps;n++)
	{
		double p = 2*Math.PI*fc*(n-mid);
		// Dividing by sum gives the lowpass unit gain at DC, which after the rotation is the gain
		// at fc.
		ctap[2*n]   = (float)(h[n]/sum*Math.cos(p));
		ctap[2*n+1] = (float)(h[n]/sum*Math.sin(p));
	}
}

/** The modified Bessel function of the first kind, order 0, by its power series. */
static double bessel0(double x)
{
	double term = 1, sum = 1, q = x*x/4;
	for(int k=1; term > 1e-12*sum; k++) { term *= q/((double)k*k); sum += term; }
	return sum;
}

}
