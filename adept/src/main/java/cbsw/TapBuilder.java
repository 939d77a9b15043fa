package cbsw;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;

/*
 * JTAG sequence builder for JniAdeptDepp.djtg.packAndGo
 * 
 * Pair i keeps TDI in bit 2i and TMS in bit 2i+1, so four pairs fill a byte.
 */
public class TapBuilder {

	private BitSet tmsTdi = new BitSet();

	private int length;

	private boolean debug;

	public void add(boolean tms, boolean tdi) {
		tmsTdi.set(2 * length, tdi);
		tmsTdi.set(2 * length + 1, tms);
		length++;
	}

	public int length() {
		return this.length;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void show() {
		if (!debug)
			return;
		StringBuilder tms = new StringBuilder();
		StringBuilder tdi = new StringBuilder();
		for (int i = 0; i < length; i++) {
			tms.append(tmsTdi.get(2 * i + 1) ? '1' : '0');
			tdi.append(tmsTdi.get(2 * i) ? '1' : '0');
		}
		System.out.println("TapBuilder: TMS " + tms + " TDI " + tdi);
	}

	/*
	 * The capacity is twice the bytes that the TDO bits fill, one bit per pair.
	 */
	public ByteBuffer tmsTdoToByteBuffer() {
		return ByteBuffer.wrap(Arrays.copyOf(tmsTdi.toByteArray(),
				2 * ((length + 7) / 8)));
	}
}
