package solleVia.instructiontypes;

import mainDriver.ConfigureModel;

import solleVia.valueconstants.EnumComputeInsts;

/**
 * Timing parameters for one compute instruction. tPut and peakW are indexed by ILP 1 to 3; slot 0
 * is never set by setInstMB and stays 0.
 */
public class ComputeInstsMicroBenchmarks {
	public EnumComputeInsts instType;
	public String instName;
	/*
	 * The latency of an instruction. It means a warp has to wait for
	 * "latency" cycles if the previous instruction doesn't finish
	 */
	public int latency;

	public double delay;

	public double[] tPut = new double[4];
	/**
	 * The number of warps at which the pipeline saturates, indexed by ILP
	 */
	public double[] peakW = new double[4];

	public double getCalculatedDelay(double parallelism, double ILP) {
		// ILP rounds to the nearest integer and is capped at 3, with no lower bound. Any ILP below
		// 0.5 selects slot 0, where throughput and peak warps are 0.
		int ilp_normalise = (int) Math.round(ILP);
		if (ilp_normalise > 3) {
			ilp_normalise = 3;
		}
		int peakWarps = (int) peakW[ilp_normalise];
		double throughput = tPut[ilp_normalise];
		// Below saturation, latency is hidden only by warp count. For example, latency 9 with 4
		// warps gives 2.25.
		if (parallelism < peakWarps) {
			delay = 1d * latency / parallelism;
		} else {
			/*
			 * The number of parallel warps is larger than the saturation point (the
			 * pipeline is saturate)
			 */
			delay = 1d * latency / (parallelism * peakWarps) + ConfigureModel.warpSize / throughput;
		}
		return delay;
	}

	public double extraTimeCost(double freqConputeInst, double freqMemInst, double mpd, double active_warps) {
		// Extra cycles when memory instructions outnumber the compute work available to hide them;
		// the result is clamped at 0. The active_warps / mpd quotient is floored before 1 is
		// subtracted.
		double et = Math.max(0, (freqMemInst * Math.floor(active_warps / mpd - 1) - (active_warps - 1) * freqConputeInst));
		return et;
	}

	/**
	 * Fills ILP slots 1 to 3 only. The delay field is not set here; getCalculatedDelay sets it.
	 */
	public void setInstMB(EnumComputeInsts instType, String instName, int latency, double t1, double t2, double t3,
			double p1, double p2, double p3) {
		this.instType = instType;
		this.instName = instName;
		this.latency = latency;
		this.peakW[1] = p1;
		this.peakW[2] = p2;
		this.peakW[3] = p3;
		this.tPut[1] = t1;
		this.tPut[2] = t2;
		this.tPut[3] = t3;
	}
}
