package nxm.sys.lib;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Stand-in for the host framework's command shell: runs one primitive from its command line,
 * e.g. {@code sinkice IN=in.tmp OUT=out.tmp /PT=VRT}.
 */
public class Shell {
	private static final MidasContext context=new MidasContext();

	public static void main(String[] a) {
		System.exit(run(a));
	}

	/**
	 * Runs a primitive to its end. The first word names it (a class in nxm.ice.prim, or a full class
	 * name), the others are its parameters and switches. Gives 0, or 1 after printing an error.
	 */
	public static int run(String... words) {
		try {
			String name=words[0];
			if (name.indexOf('.')<0) name="nxm.ice.prim."+name;
			Primitive p=(Primitive)getInstanceForClassName(name);
			// The option tree is the package's second part, so nxm.ice.prim classes get "ICE".
			String[] pkg=name.split("\\.");
			p.MA=new Args(pkg.length>2?pkg[1].toUpperCase():"",Arrays.copyOfRange(words,1,words.length));
			p.open();
			for (int stat=0; stat!=9; ) {
				stat=p.process();
				if (stat==-1) Time.sleep(0.001);
			}
			p.close();
			return 0;
		} catch (MidasException e) {
			System.err.println(e.getMessage());
			return 1;
		}
	}

	public static Object getInstanceForClassName(String name) {
		try {
			return Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			throw new MidasException("No class "+name);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
			throw new MidasException("Cannot make "+name+": "+e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new MidasException("Cannot make "+name+": "+e);
		}
	}

	public static MidasContext getMidasContext() {
		return context;
	}
}
