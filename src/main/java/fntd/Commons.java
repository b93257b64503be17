package fntd;

/**
 * Small helpers on int arrays, used for subscripts of slices, frames and channels.
 */
public class Commons {

	/**
	 * @return the ints from..to, both included
	 */
	public static int[] getSequence(int from, int to) {
		int[] seq = new int[Math.max(to - from + 1, 0)];
		for (int i=0; i<seq.length; i++)
			seq[i] = from + i;
		return seq;
	}

	public static int getMin(int[] values) {
		int min = Integer.MAX_VALUE;
		for (int v : values)
			min = Math.min(min, v);
		return min;
	}

	public static int getMax(int[] values) {
		int max = Integer.MIN_VALUE;
		for (int v : values)
			max = Math.max(max, v);
		return max;
	}
}
