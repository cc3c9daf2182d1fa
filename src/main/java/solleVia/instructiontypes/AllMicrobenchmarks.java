/*
 * Fills three static tables with fixed latency, throughput and saturation figures, one object per
 * constant of the compute, memory and misc instruction enums, and initializeAll runs the three
 * fillers. Compute latencies depend on MainRunner.arch. Global load latency comes from a piecewise
 * linear curve over the total thread count numBlocks × numThreadsPerBlock, unless arch 2, 3 or 4
 * replaces it with a constant. MainRunner.arch and ConfigureModel are read only while a table is
 * filled, so later changes to them are not seen until the filler runs again. getMemLatency
 * evaluates a similar curve on demand and does not touch the tables.
 */
package solleVia.instructiontypes;

import mainDriver.ConfigureModel;
import mainDriver.MainRunner;

import solleVia.valueconstants.EnumComputeInsts;
import solleVia.valueconstants.EnumMemoryInsts;
import solleVia.valueconstants.EnumMiscInsts;

public final class AllMicrobenchmarks {

	// Micro benchmarks for analyzed compute instruction
	public static ComputeInstsMicroBenchmarks[] computeMicroBenchmarksList;
	// The number of types of compute instruction, the value will be set through
	// EnumComputeInst
	public static int numOfTypesOfComputInsts;

	// Micro benchmarks for analyzed memory instruction
	public static MemoryInstsMicorBenchmarks[] memoryMicroBenchmarksList;
	// The number of types of memory instruction, the value will be set through
	// EnumMemoryInst
	public static int numOfTypesOfMemoryInsts;

	// Micro benchmarks for analyzed misc instruction
	public static MiscInstsMicroBenchmarks[] miscMicroBenchmarksList;
	// The number of types of misc instruction, the value will be set through
	// EnumMiscInst
	public static int numOfTypesOfMiscInsts;

	/**
	 * Each filler allocates a fresh array and fresh entries, so calling this again drops every
	 * object built by an earlier call.
	 */
	public static void initializeAll() {
		inputComputeMicroBenchmarks();
		inputMemoryMicroBenchmarks();
		inputMiscInstMicorBenchmarks();
	}

	public static void inputComputeMicroBenchmarks() {
		// The array is sized from the enum, but the writes below use fixed indices 0 to 15, so the
		// enum needs at least 16 constants or an ArrayIndexOutOfBoundsException is thrown.
		numOfTypesOfComputInsts = EnumComputeInsts.values().length;
		computeMicroBenchmarksList = new ComputeInstsMicroBenchmarks[numOfTypesOfComputInsts];
		// Every slot gets an object before any setInstMB call, so no entry is null. For an arch
		// outside 0 to 4 the entries keep their default fields: latency 0, null name and zero
		// arrays.
		for (int i = 0; i < numOfTypesOfComputInsts; i++) {
			computeMicroBenchmarksList[i] = new ComputeInstsMicroBenchmarks();
		}
		// 参数：指令类型，指令名称，指令延迟，三种ILP对应的吞吐量，三种ILP对应的饱和点
		if (MainRunner.arch == 0 || MainRunner.arch == 1) {
			// Slot i is tied to its enum constant only by the position written here. For example,
			// fadd gets latency 9, tPut[1]=122 and peakW[1]=36, so getCalculatedDelay at ILP 1
			// treats 36 warps as the saturation point.
			computeMicroBenchmarksList[0].setInstMB(EnumComputeInsts.fadd, "fadd", 9, 122, 128, 176, 36, 20, 18);
			computeMicroBenchmarksList[1].setInstMB(EnumComputeInsts.fmul, "fmul", 9, 122, 128, 176, 36, 20, 18);
			computeMicroBenchmarksList[2].setInstMB(EnumComputeInsts.add, "add", 9, 120, 127, 136, 36, 20, 18);
			computeMicroBenchmarksList[3].setInstMB(EnumComputeInsts.sub, "sub", 9, 122, 127, 136, 36, 20, 18);
			computeMicroBenchmarksList[4].setInstMB(EnumComputeInsts.and, "and", 9, 120, 127, 136, 36, 20, 18);
			computeMicroBenchmarksList[5].setInstMB(EnumComputeInsts.fmadd, "fmadd", 9, 119, 95, 143, 36, 20, 16);
			computeMicroBenchmarksList[6].setInstMB(EnumComputeInsts.fma, "fma", 9, 119, 95, 143, 36, 20, 16);
			computeMicroBenchmarksList[7].setInstMB(EnumComputeInsts.madd, "madd", 9, 31, 28, 25, 20, 10, 8);
			computeMicroBenchmarksList[8].setInstMB(EnumComputeInsts.mad, "mad", 9, 31, 28, 25, 20, 10, 8);
			computeMicroBenchmarksList[9].setInstMB(EnumComputeInsts.mul, "mul", 9, 28, 32, 32, 8, 8, 8);
			computeMicroBenchmarksList[10].setInstMB(EnumComputeInsts.div, "div", 418, 2.35, 2.5, 2.36, 32, 32, 32);
			computeMicroBenchmarksList[11].setInstMB(EnumComputeInsts.fdiv, "fdiv", 894, 1.066, 1, 1.02, 32, 32, 32);
			computeMicroBenchmarksList[12].setInstMB(EnumComputeInsts.sqrt, "sqrt", 440, 3.48, 3.19, 3.2, 40, 40, 40);
			computeMicroBenchmarksList[13].setInstMB(EnumComputeInsts.setp, "setp", 22, 50, 50, 50, 36, 28, 28);
			computeMicroBenchmarksList[14].setInstMB(EnumComputeInsts.cvt, "cvt", 33, 31, 31, 31, 12, 12, 12);
			computeMicroBenchmarksList[15].setInstMB(EnumComputeInsts.mov, "mov", 2, 150, 150, 150, 32, 32, 32);
		}
		else if (MainRunner.arch == 2 || MainRunner.arch == 3) {
			// Arch 2 and 3 share one table. It differs from arch 0/1 only in latency (fadd 15
			// instead of 9, div 1278 instead of 418); throughput and saturation figures are
			// identical.
			computeMicroBenchmarksList[0].setInstMB(EnumComputeInsts.fadd, "fadd", 15, 122, 128, 176, 36, 20, 18);
			computeMicroBenchmarksList[1].setInstMB(EnumComputeInsts.fmul, "fmul", 15, 122, 128, 176, 36, 20, 18);
			computeMicroBenchmarksList[2].setInstMB(EnumComputeInsts.add, "add", 15, 120, 127, 136, 36, 20, 18);
			computeMicroBenchmarksList[3].setInstMB(EnumComputeInsts.sub, "sub", 15, 122, 127, 136, 36, 20, 18);
			computeMicroBenchmarksList[4].setInstMB(EnumComputeInsts.and, "and", 15, 120, 127, 136, 36, 20, 18);
			computeMicroBenchmarksList[5].setInstMB(EnumComputeInsts.fmadd, "fmadd", 15, 119, 95, 143, 36, 20, 16);
			computeMicroBenchmarksList[6].setInstMB(EnumComputeInsts.fma, "fma", 15, 119, 95, 143, 36, 20, 16);
			computeMicroBenchmarksList[7].setInstMB(EnumComputeInsts.madd, "madd", 15, 31, 28, 25, 20, 10, 8);
			computeMicroBenchmarksList[8].setInstMB(EnumComputeInsts.mad, "mad", 15, 31, 28, 25, 20, 10, 8);
			computeMicroBenchmarksList[9].setInstMB(EnumComputeInsts.mul, "mul", 15, 28, 32, 32, 8, 8, 8);
			computeMicroBenchmarksList[10].setInstMB(EnumComputeInsts.div, "div", 1278, 2.35, 2.5, 2.36, 32, 32, 32);
			computeMicroBenchmarksList[11].setInstMB(EnumComputeInsts.fdiv, "fdiv", 1024, 1.066, 1, 1.02, 32, 32, 32);
			computeMicroBenchmarksList[12].setInstMB(EnumComputeInsts.sqrt, "sqrt", 550, 3.48, 3.19, 3.2, 40, 40, 40);
			computeMicroBenchmarksList[13].setInstMB(EnumComputeInsts.setp, "setp", 30, 50, 50, 50, 36, 28, 28);
			computeMicroBenchmarksList[14].setInstMB(EnumComputeInsts.cvt, "cvt", 192, 31, 31, 31, 12, 12, 12);
			computeMicroBenchmarksList[15].setInstMB(EnumComputeInsts.mov, "mov", 51, 150, 150, 150, 32, 32, 32);
		}
		else if (MainRunner.arch == 4) {
			// Arch 4 keeps the arch 2/3 throughputs but changes several latencies. For example,
			// fmadd is 232 while fma stays 15, and madd is 30 while mad stays 15.
			computeMicroBenchmarksList[0].setInstMB(EnumComputeInsts.fadd, "fadd", 15, 122, 128, 176, 36, 20, 18);
			computeMicroBenchmarksList[1].setInstMB(EnumComputeInsts.fmul, "fmul", 15, 122, 128, 176, 36, 20, 18);
			computeMicroBenchmarksList[2].setInstMB(EnumComputeInsts.add, "add", 15, 120, 127, 136, 36, 20, 18);
			computeMicroBenchmarksList[3].setInstMB(EnumComputeInsts.sub, "sub", 15, 122, 127, 136, 36, 20, 18);
			computeMicroBenchmarksList[4].setInstMB(EnumComputeInsts.and, "and", 15, 120, 127, 136, 36, 20, 18);
			computeMicroBenchmarksList[5].setInstMB(EnumComputeInsts.fmadd, "fmadd", 232, 119, 95, 143, 36, 20, 16);
			computeMicroBenchmarksList[6].setInstMB(EnumComputeInsts.fma, "fma", 15, 119, 95, 143, 36, 20, 16);
			computeMicroBenchmarksList[7].setInstMB(EnumComputeInsts.madd, "madd", 30, 31, 28, 25, 20, 10, 8);
			computeMicroBenchmarksList[8].setInstMB(EnumComputeInsts.mad, "mad", 15, 31, 28, 25, 20, 10, 8);
			computeMicroBenchmarksList[9].setInstMB(EnumComputeInsts.mul, "mul", 15, 28, 32, 32, 8, 8, 8);
			computeMicroBenchmarksList[10].setInstMB(EnumComputeInsts.div, "div", 815, 2.35, 2.5, 2.36, 32, 32, 32);
			computeMicroBenchmarksList[11].setInstMB(EnumComputeInsts.fdiv, "fdiv", 977, 1.066, 1, 1.02, 32, 32, 32);
			computeMicroBenchmarksList[12].setInstMB(EnumComputeInsts.sqrt, "sqrt", 487, 3.48, 3.19, 3.2, 40, 40, 40);
			computeMicroBenchmarksList[13].setInstMB(EnumComputeInsts.setp, "setp", 30, 50, 50, 50, 36, 28, 28);
			computeMicroBenchmarksList[14].setInstMB(EnumComputeInsts.cvt, "cvt", 218, 31, 31, 31, 12, 12, 12);
			computeMicroBenchmarksList[15].setInstMB(EnumComputeInsts.mov, "mov", 49, 150, 150, 150, 32, 32, 32);
		}
	}

	public static void inputMemoryMicroBenchmarks() {
		numOfTypesOfMemoryInsts = EnumMemoryInsts.values().length;
		memoryMicroBenchmarksList = new MemoryInstsMicorBenchmarks[numOfTypesOfMemoryInsts];
		for (int i = 0; i < numOfTypesOfMemoryInsts; i++) {
			memoryMicroBenchmarksList[i] = new MemoryInstsMicorBenchmarks();
		}
		// Total threads in the launch; the multiplication is done in int.
		int n = ConfigureModel.numBlocks * ConfigureModel.numThreadsPerBlock;
		double ldlatency;
		// Worked values: n=1024 gives 0.02828×1024+220 ≈ 248.96 cycles; n=8192 falls in the next
		// segment, 0.00478×8192+251.7 ≈ 290.86.
		if (n < 4096) {
			ldlatency = (0.02828 * n + 220);
		} else if (n < 24576) {
			ldlatency = (0.00478 * n + 251.7);
		} else if (n >= 24576 && n < 991232) {
			ldlatency = (0.0001679 * n + 307.8);
		} else if (n >= 991232 && n < 2203648) {
			ldlatency = (-0.00002529 * n + 501.8);
		} else {
			ldlatency = 448;
		}
		// This overrides the else value for every n above 2203648 with the last segment, as in
		// getMemLatency. Only n equal to 2203648 keeps 448.
		if (n > 2203648) {
			ldlatency = (-0.00005988 * n + 574.1);
		}
		// Store latency is a constant 301 for every arch except 4.
		double stlatency = 301;
		// For arch 2, 3 and 4 the curve result is discarded and replaced by a constant, so thread
		// count affects global load latency only for other arch values.
		if (MainRunner.arch == 2){
			ldlatency = 488;
			stlatency = 301;
		}
		else if (MainRunner.arch == 3){
			ldlatency = 683;
			stlatency = 301;
		}
		else if (MainRunner.arch ==4){
			ldlatency = 452;
			stlatency = 270;
		}

		// Global loads and stores take the latency values worked out above. Every memory entry
		// passes 8 or 2 and then 0 as its last two arguments.
		memoryMicroBenchmarksList[0].setInstMB(EnumMemoryInsts.GlobalLoad, "ld.global", ldlatency, 8, 0);
		memoryMicroBenchmarksList[1].setInstMB(EnumMemoryInsts.GlobalStore, "st.global", stlatency, 8, 0);
		memoryMicroBenchmarksList[2].setInstMB(EnumMemoryInsts.SharedLoad, "ld.shared", 36, 2, 0);
		memoryMicroBenchmarksList[3].setInstMB(EnumMemoryInsts.SharedStore, "st.global", 36, 8, 0);
		// Param-space loads and stores are given zero latency.
		memoryMicroBenchmarksList[4].setInstMB(EnumMemoryInsts.ParamLoad, "ld.param", 0, 8, 0);
		memoryMicroBenchmarksList[5].setInstMB(EnumMemoryInsts.ParamStore, "st.param", 0, 8, 0);
	}

	/**
	 * This is a separate curve from inputMemoryMicroBenchmarks. Its first intercept (172.9)
	 * differs, and it ignores arch. n is a double, but the product is still
	 * computed in int before widening.
	 */
	public static double getMemLatency() {
		// Worked value: n=1024 gives 0.02828×1024+172.9 ≈ 201.86, about 47 cycles below the value
		// inputMemoryMicroBenchmarks computes for the same n.
		double n = ConfigureModel.numBlocks * ConfigureModel.numThreadsPerBlock;
		double latency;
		if (n < 4096) {
			latency = (0.02828 * n + 172.9);
		} else if (n < 24576) {
			latency = (0.00478 * n + 251.7);
		} else if (n >= 24576 && n < 991232) {
			latency = (0.0001679 * n + 307.8);
		} else if (n >= 991232 && n < 2203648) {
			latency = (-0.00002529 * n + 501.8);
		} else {
			// Unlike inputMemoryMicroBenchmarks, n equal to 2203648 also lands here:
			// −0.00005988×2203648+574.1 ≈ 442.15.
			latency = (-0.00005988 * n + 574.1);
		}
		return latency;

	}

	/**
	 * Misc entries carry only a latency followed by three zeros; as with the other tables, the
	 * slot-to-constant mapping is positional and needs at least four enum constants.
	 */
	public static void inputMiscInstMicorBenchmarks() {
		numOfTypesOfMiscInsts = EnumMiscInsts.values().length;
		miscMicroBenchmarksList = new MiscInstsMicroBenchmarks[numOfTypesOfMiscInsts];
		for (int i = 0; i < numOfTypesOfMiscInsts; i++) {
			miscMicroBenchmarksList[i] = new MiscInstsMicroBenchmarks();
		}
		miscMicroBenchmarksList[0].setInstMB(EnumMiscInsts.Sync, "sync", 25, 0, 0, 0);
		miscMicroBenchmarksList[1].setInstMB(EnumMiscInsts.Branch, "bra", 10, 0, 0, 0);
		miscMicroBenchmarksList[2].setInstMB(EnumMiscInsts.Return, "ret", 10, 0, 0, 0);
		// Labels cost nothing, so they add no cycles wherever this latency is summed.
		miscMicroBenchmarksList[3].setInstMB(EnumMiscInsts.Label, "label", 0, 0, 0, 0);
	}
}
