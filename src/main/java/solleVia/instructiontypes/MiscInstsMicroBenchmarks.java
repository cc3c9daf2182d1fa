package solleVia.instructiontypes;

import solleVia.valueconstants.EnumMiscInsts;

/**
 * Timing parameters for one misc instruction: syncs, branches, returns and labels.
 */
public class MiscInstsMicroBenchmarks {
	public EnumMiscInsts instType;
	public String instName;
	/*
	 * The latency of an instruction. It means a warp has to wait for
	 * "latency" cycles if the previous instruction doesn't finish
	 */
	public int latency;

	public double delay;

	public double tPut;
	/**
	 * The number of warps at which the pipeline saturates
	 */
	public double peakW;

	/**
	 * latency is an int here, unlike the memory parameters, so no fractional latency can be set.
	 * tPut, peakW and delay are all double, so swapping any two still compiles.
	 */
	public void setInstMB(EnumMiscInsts instType, String instName, int latency, double tPut, double peakW,
			double delay) {
		this.instType = instType;
		this.instName = instName;
		this.latency = latency;
		this.tPut = tPut;
		this.peakW = peakW;
		this.delay = delay;
	}
}
