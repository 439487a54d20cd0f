package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ShellTest {
	static String calls;

	/** Does N steps, after one idle call, then finishes; /FAIL stops it with an error. */
	public static class Steps extends Primitive {
		int left;

		public int open() {
			calls="open "+MA.option;
			left=MA.getL("n");
			return 0;
		}
		public int process() {
			if (MA.getState("/FAIL")) M.error("failed on purpose");
			calls+=","+left;
			if (calls.contains("idle")) return left-->0?0:9;
			calls+=" idle";
			return -1;
		}
		public int close() {
			calls+=",close";
			return 0;
		}
	}

	@Test
	void runsPrimitiveToItsEnd() {
		assertEquals(0,Shell.run("nxm.sys.lib.ShellTest$Steps","N=2"));
		assertEquals("open SYS,2 idle,2,1,0,close",calls);
	}

	@Test
	void errorGivesExitCodeOne() {
		assertEquals(1,Shell.run("nxm.sys.lib.ShellTest$Steps","N=2","/fail"));
		assertEquals(1,Shell.run("nosuchprim"));
	}
}
