package solleVia.instructiontypes;

import solleVia.valueconstants.EnumMemoryInsts;

/**
 * Timing parameters for one memory instruction. The latency is a double because the global load
 * latency is a fitted curve of the thread count.
 */
public class MemoryInstsMicorBenchmarks {
	public EnumMemoryInsts instType;
	public String instName;
	/*
	 * The latency of an instruction. It means a warp has to wait for
	 * "latency" cycles if the previous instruction doesn't finish
	 */
	public double latency;

	public double delay;

	/**
	 * The number of warps at which the memory pipeline saturates
	 */
	public double peakW;

	/**
	 * Arguments run latency, peakW, delay, unlike MiscInstsMicroBenchmarks, which puts tPut
	 * between latency and peakW. A swapped pair still compiles, since all three are double.
	 */
	public void setInstMB(EnumMemoryInsts instType, String instName, double latency, double peakW, double delay) {
		this.instType = instType;
		this.instName = instName;
		this.latency = latency;
		this.peakW = peakW;
		this.delay = delay;
	}
}
