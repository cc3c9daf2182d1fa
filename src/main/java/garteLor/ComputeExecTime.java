/*
 * Estimates a kernel's running time from its PTX code blocks. execTimeWithoutOverhead walks every
 * instruction of every block once per wave of up to 2048 threads on one SM. Each instruction adds
 * to a shared cycle clock a delay scaled by the wave's thread count over the matching unit count,
 * and loop blocks are repeated by the configured iteration count. The method then writes
 * instruction-count features to a file, runs a Python prediction script, adds global, shared and
 * cache penalties and divides by the GPU clock. getExecTimeTotal adds a launch overhead on top of
 * that result, so it must be called after execTimeWithoutOverhead.
 */
package garteLor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import mainDriver.ConfigureModel;

import solleVia.instructiontypes.AllMicrobenchmarks;
import solleVia.singlekernel.CudaKernel;
import solleVia.singlekernel.basicblock.CodeBlock;
import solleVia.valueconstants.EnumAllInsts;
import solleVia.valueconstants.EnumComputeInsts;
import solleVia.valueconstants.EnumMemoryInsts;
import solleVia.valueconstants.EnumMiscInsts;

import torbeRa.PTXUtil;

/**
 *
 *
 * <h1>Compute Execution Time</h1>
 * This class provides methods to calculate different types of Execution Time
 * Total,PerThread etc
 *
 */
public class ComputeExecTime {

	public double executionTimePerThread; /* Either compute one for whole kernel, or call per thread */
	public double executionTimeTotal;

	/********* Parameters and profile variables ****************/

	public int freq_unknown = 0;
	/**
	 * Set by execTimeWithoutOverhead to the final cycle clock plus all memory penalties; getDelay
	 * returns it.
	 */
	public double cumulativeDelay;

	/******* Profile variables ***************/

	/*
	 * Compute instruction counter
	 */
	int ci;

	/*
	 * Global memory instruction counter
	 */
	int gmi;

	/*
	 * Shared memory instruction counter
	 */
	int smi;

	/*
	 * Other instruction counter
	 */
	int msi;

	int nb; /* Busy CUDA core counter */
	int lat;
	int test = 1;
	int c;
	int g;
	int m;
	int s;
	double clatency;
	double gblatency;
	double slatency;
	double mlatency;
	/**
	 * Running cycle count for one SM; it starts at the number of warps launched in the first wave
	 * and grows with each instruction's delay.
	 */
	long clock = 0;
	/**
	 * Global and shared instruction totals including loop repetitions over all waves; these feed
	 * the feature file and the memory penalties.
	 */
	int glb=0;
	int sh=0;
	int shs=0;
	int glbs=0;
	int cs=0;
	int ms=0;
	/**
	 * Value derived from the total thread count and returned by getWaves; it is also a divisor in
	 * the cache penalty.
	 */
	public double wTotal;
	public int[] numBlocksExecuted;

	/**
	 * Computes execution time without overhead
	 *
	 */
	public void execTimeWithoutOverhead(CudaKernel curKernel) {
		CodeBlock curBlock = null;
		String curInst = null;
		int numBasicBlocks = curKernel.numOfCodeBlockInKernel;
		int numInstsInBlock = 0;
		int maxComputeTypes = 0;
		int maxMemTypes = 0;
		int maxMiscTypes = 0;
		int index = 0;
		s = 0;
		m = 0;
		g = 0;
		c = 0;
		mlatency = 0.0;
		slatency = 0.0;
		gblatency = 0.0;
		clatency = 0.0;
		double curBlockDelay = 0.0;
		cumulativeDelay = 0.0;

		EnumAllInsts instType = null;
		EnumComputeInsts computeType = null;
		EnumMemoryInsts memType = null;
		EnumMiscInsts miscType = null;

		lat = 0;
		nb = 0;
		msi = 0;
		smi = 0;
		gmi = 0;
		ci = 0;
		// Grid-wide thread count, used for wTotal and the instruction issue estimate rather than
		// the per-SM count.
		int totalThreads=ConfigureModel.numBlocks*ConfigureModel.numThreadsPerBlock;
		int waves=0;

		double glblatency=0;
		double glbpenalty=0;
		double glbthroughput=0;
		double shlatency=0;
		double shpenalty=0;
		double shthroughput=0;
		double cachepenalty=0;
		wTotal=0;
		// Blocks per SM round up, so 10 blocks on 4 SMs gives 3 blocks. A result of zero happens
		// only when there are no blocks.
		int totalThreadsPerSM= (int) Math.ceil((double)ConfigureModel.numBlocks/ConfigureModel.numSMs)*ConfigureModel.numThreadsPerBlock;

		// No blocks would leave no threads to model, so one block per SM is assumed instead.
		if(totalThreadsPerSM==0) {
			totalThreadsPerSM=1*ConfigureModel.numThreadsPerBlock;
		}

		int NoOfThreads=0;
		int compute=0;
		int global=0;
		int shared=0;
		int misc=0;
		int globalstore=0;
		int globalload=0;
		int branch=0;


		// A wave holds at most 2048 threads and the rest wait for later waves. For example, 10
		// blocks of 1024 threads on 4 SMs give 3072 threads, which run as a wave of 2048 and then
		// a wave of 1024.
		if(totalThreadsPerSM>2048) {
			NoOfThreads=2048;
			totalThreadsPerSM-=2048;
		}else {
			NoOfThreads=totalThreadsPerSM;
			totalThreadsPerSM=0;
		}

		// With 2048 threads and 4 warp schedulers this is 2048/(4*32) = 16, which becomes the
		// clock's starting value.
		int NoOfWarpsLaunched=NoOfThreads/(ConfigureModel.warpScheduler*32);
		clock=NoOfWarpsLaunched;

		// totalThreads/2496 is integer division; 4992 threads give 2, and floor(0.143+1.5546) = 1.
		// The constant term alone floors to 1, so wTotal is never below 1.
		wTotal=Math.floor(0.071502532167017*(totalThreads/2496)+1.5545592777859);

		while(NoOfThreads>0) {
			waves++;
			// The kernel-level counts are cleared at each wave, so the written values describe
			// only the last wave's single pass.
			compute=0;
			global=0;
			shared=0;
			misc=0;

			for (int i = 0; i < numBasicBlocks; i++) {
				glbs = 0;
				shs = 0;
				cs = 0;
				ms = 0;
				curBlock = curKernel.listOfCodeBlockInKernel.get(i);
				curBlockDelay = 0.0;
				numInstsInBlock = (int) curBlock.totalInstInCodeBlock;
				maxComputeTypes = AllMicrobenchmarks.numOfTypesOfComputInsts;
				maxMemTypes = AllMicrobenchmarks.numOfTypesOfMemoryInsts;
				maxMiscTypes = AllMicrobenchmarks.numOfTypesOfMiscInsts;

				/* Now estimate Latency of all types of instructions in this basic block */
				for (int j = 0; j < numInstsInBlock; j++) {
					curInst = curBlock.listOfPtxInstInCudaBlock.get(j);
					instType = PTXUtil.getCategoryOfInst(curInst);
					// Turns the block's cost so far back into the clock at the block's start, so
					// curBlockDelay below becomes the cost of the whole block.
					curBlockDelay=clock-curBlockDelay;
					double delay = 0;

					if (instType == EnumAllInsts.Computation) {

						computeType = PTXUtil.decodeTypeOfComputeInst(curInst);
						index = 0;
						// If no benchmark entry matches, index stays 0 and the first entry's
						// latency is used.
						for (int k = 0; k < maxComputeTypes; k++) {

							if (computeType == AllMicrobenchmarks.computeMicroBenchmarksList[k].instType) {

								index = k;
								break;
							}
						}

						double latency = AllMicrobenchmarks.computeMicroBenchmarksList[index].latency;
						String cType = computeType.toString();
						// The five float types are costed against doublePrecisionUnit and all
						// other compute types against numCoresPerSM.
						if (!cType.equals("fmadd") && !cType.equals("fadd") && !cType.equals("fmul")
								&& !cType.equals("fdiv") && !cType.equals("fma")) {
							// Example with 1280 threads, 128 cores and latency 9: 10 + 2*(9-5) =
							// 18 cycles, and since the wave is partial the full latency is added,
							// giving 27.
							delay = Math.ceil(NoOfThreads/ConfigureModel.numCoresPerSM)+Math.ceil(NoOfThreads/(ConfigureModel.numCoresPerSM*5)*(latency-5));
							if (NoOfThreads<(2048))
								delay=delay + latency;
						} else {
							delay = Math.ceil(NoOfThreads/ConfigureModel.doublePrecisionUnit)+Math.ceil(NoOfThreads/(ConfigureModel.doublePrecisionUnit*5)*(latency-5));
							if (NoOfThreads<(2048))
								delay=delay + latency;
						}
						c++;
						cs++;
						clatency=clatency+latency;
					}


					else if (instType == EnumAllInsts.MemAccess) {

						index = 0;
						memType = PTXUtil.decodeTypeOfMemInst(curInst);

						for (int k = 0; k < maxMemTypes; k++) {
							if (memType == AllMicrobenchmarks.memoryMicroBenchmarksList[k].instType) {
								index = k;

								break;
							}
						}
						double latency;


						// Memory types are split by table position: 0 and 1 count as global, 2 and
						// 3 as shared, and later entries cost no latency and are not counted. An
						// unmatched type stays at index 0 and is counted as global.
						if(index>3) {
							latency=0;
						}else {
							latency = AllMicrobenchmarks.memoryMicroBenchmarksList[index].latency;
						}

						if(index<2) {
							glb++;
							glblatency=latency;
							glbs++;
							gblatency+=latency;
							String temp = memType.toString();
							if(temp.equals("GlobalLoad")) {
								globalload++;
							}else {
								globalstore++;
							}
						}else {
							if(index<4) {
								sh++;
								shlatency=latency;
								shs++;
								slatency+=latency;
							}
						}

						// Two equal terms of threads over load/store units, so 1024 threads on 32
						// units give 64 cycles before any latency is added.
						delay=Math.ceil(NoOfThreads/ConfigureModel.loadStoreUnit)+Math.ceil(NoOfThreads/ConfigureModel.loadStoreUnit);
						if (NoOfThreads<(2048))
							delay=delay+latency;
					}else if (instType != EnumAllInsts.Unknown){

						miscType = PTXUtil.decodeTypeOfMiscInst(curInst);
						index = 0;
						// Each misc instruction adds one misc count and 10 cycles.
						for (int k = 0; k < maxMiscTypes; k++) {
							if (miscType == AllMicrobenchmarks.miscMicroBenchmarksList[k].instType) {
								index = k;
								msi++;
								break;
							}
						}
						m++;
						mlatency=mlatency+10;
						if(miscType!=null) {
							String temp = miscType.toString();
							if(temp.equals("Branch")) {
								branch++;
							}
						}
						double latency;
						// A null misc type costs 10 cycles; otherwise the table entry is used, and
						// an unmatched type falls back to entry 0.
						if(miscType!=null)
							latency = AllMicrobenchmarks.miscMicroBenchmarksList[index].latency;
						else
							latency=10;
						// Unlike compute and memory instructions, misc instructions never add
						// their full latency for a partial wave.
						delay = Math.ceil(NoOfThreads/ConfigureModel.numCoresPerSM)+Math.ceil(NoOfThreads/(ConfigureModel.numCoresPerSM*5)*(latency-5));
					}else if (instType == EnumAllInsts.Unknown) {

						double latency = 10;
						delay = Math.ceil(NoOfThreads/ConfigureModel.numCoresPerSM)+Math.ceil(NoOfThreads/(ConfigureModel.numCoresPerSM*5)*(latency-5));
						mlatency=mlatency+latency;
						m++;
						// Only unknown instructions raise ms, so misc in the feature file counts
						// unknown instructions, while m counts both misc and unknown ones.
						ms++;

					}
					clock=(long)(clock+delay);
					// Trace with clock 100 at block start: after a 5-cycle instruction the value
					// is 5, and before the next instruction it returns to 100.
					curBlockDelay=clock-curBlockDelay;
				}
				compute=compute+cs;
				global=global+glbs;
				shared=shared+shs;
				misc=misc+ms;

				if (curBlock.loopDetected) {
					// A loop block adds its whole delay times the configured iteration
					// count; the counters below are scaled only when that count is positive.
					clock = (int) (clock + (curBlockDelay * ConfigureModel.numLoopIterations));
					if (ConfigureModel.numLoopIterations > 0){
						glb=glb+glbs*ConfigureModel.numLoopIterations;
						sh=sh+shs*ConfigureModel.numLoopIterations;
						c=c+cs*ConfigureModel.numLoopIterations;
						m=m+ms*ConfigureModel.numLoopIterations;
						// Loop repetitions use fixed per-instruction latencies (9 compute, 10
						// misc, 36 shared) and, for global, the last global latency seen.
						clatency=clatency+cs*(9)*ConfigureModel.numLoopIterations;
						mlatency=mlatency+ms*(10)*ConfigureModel.numLoopIterations;
						gblatency=gblatency+glbs*glblatency*ConfigureModel.numLoopIterations;
						slatency=slatency+shs*(36)*ConfigureModel.numLoopIterations;
					}
				}
			}
			// The leftover thread count sets the next wave; the loop ends once it reaches zero.
			if (totalThreadsPerSM > 2048) {
				NoOfThreads = 2048;
			} else {
				NoOfThreads = totalThreadsPerSM;
			}

			totalThreadsPerSM-=NoOfThreads;

		}
		int total_inst=c+glb+sh+m;
		// If the result is 0, for example with no instructions, it is raised to 1.
		double inst_issue_cycle=Math.ceil(totalThreads/(ConfigureModel.warpScheduler*ConfigureModel.warpSize)*(total_inst/2)/(ConfigureModel.warpScheduler*2*ConfigureModel.warpSize));
		if(inst_issue_cycle==0)
			inst_issue_cycle=1;
		//writing the values into a text file
		String fin="Shar_inst_sim:"+sh+"\nComp_inst_kernel:"+compute+"\nShar_inst_kernel:"+shared+
				"\nOccupancy:"+ConfigureModel.Occupancy+"\nBlock Size:"+ConfigureModel.numThreadsPerBlock+"\nMisc_inst_sim:"+m+"\nMisc_inst_kernel:"+misc+"\nGlob_inst_kernel:"+global+"\nGlob_inst_sim:"+glb
				+"\nCompute Capability: "+ConfigureModel.computecapability+"\nInstruction Issue Cycle: "+inst_issue_cycle;
		System.out.println(" Shar_inst_sim:"+sh);
		System.out.println(" Comp_inst_kernel:"+compute);
		System.out.println(" Shar_inst_kernel:"+shared);
		System.out.println("Occupancy: "+ConfigureModel.Occupancy);
		System.out.println(" Block Size: "+ConfigureModel.numThreadsPerBlock);
		System.out.println(" Misc_inst_sim:"+m);
		System.out.println(" Misc_inst_kernel:"+misc);
		System.out.println(" Glob_inst_kernel:"+global);
		System.out.println(" Glob_inst_sim:"+glb);
		System.out.println( " Compute Capability: "+ConfigureModel.computecapability);
		System.out.println("Instruction Issue Cycle: "+inst_issue_cycle);

		try {
			// createNewFile makes the file only if it is absent and leaves an existing one
			// untouched.
			File myObj = new File(System.getProperty("user.home")+"/.eclipse/ML_Code/output");
			myObj.createNewFile();
		} catch (IOException e) {
			System.out.println("An error occurred.");
			e.printStackTrace();
		}

		//writing the string into programFeatures file
		try {
			FileWriter fWriter = new FileWriter(System.getProperty("user.home")+"/.eclipse/gppt/programFeatures");
			fWriter.write(fin);
			fWriter.close();

		} catch (IOException e) {
			System.out.print( e.getMessage());
			// The script must not run on a stale or missing feature file.
			System.exit(-1);
		}

		String line = null;
		try {

			// using a ProcessBuilder, with the error stream merged into the output so neither
			// pipe can fill and block the script:

			Process p = new ProcessBuilder("python", System.getProperty("user.home")+"/.eclipse/gppt/prediction_lime.py", System.getProperty("user.name")).redirectErrorStream(true).start();

			BufferedReader stdInput = new BufferedReader(new
					InputStreamReader(p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new
					InputStreamReader(p.getErrorStream()));

			// read the output from the command
			while ((line = stdInput.readLine()) != null) {
				System.out.println(line);
			}

			// read any errors from the attempted command
			while ((line = stdError.readLine()) != null) {
				System.out.println(line);
			}
			stdInput.close();
			stdError.close();
			// Waiting only after the output reaches end-of-stream keeps the child from blocking on
			// a full pipe.
			p.waitFor();
		}
		catch (IOException | InterruptedException e) {
			e.printStackTrace();
			System.exit(-1);
		}

			glbthroughput = 52581.03 * (1.64 - Math.exp(-2.827108e-06* glb));
			if(glb>0) {
				glbpenalty= Math.ceil((ConfigureModel.numThreadsPerBlock * ConfigureModel.numBlocks)/(ConfigureModel.loadStoreUnit*ConfigureModel.numSMs))* (32/(glbthroughput / (ConfigureModel.memoryClock*ConfigureModel.numSMs)))*glb;
			}
			// With no global accesses glb is 0, so this term is 0; wTotal is at least 1, which
			// keeps its divisor from being 0 on that side.
			cachepenalty=Math.abs(( (ConfigureModel.numBlocks * ConfigureModel.numThreadsPerBlock )*glb/(ConfigureModel.l1cachesize* wTotal/4)))*glblatency;

			shthroughput = 1.35239632e6 * (1.042- Math.exp(-2.48e-06 * sh));
			if(sh>0) {
				shpenalty= Math.ceil((ConfigureModel.numThreadsPerBlock * ConfigureModel.numBlocks)/(ConfigureModel.loadStoreUnit*ConfigureModel.numSMs)/(ConfigureModel.memoryClock*ConfigureModel.numSMs))*sh ;
			}else {
				shpenalty=0;
			}
			// wTotal*glblatency charges the last global latency once per wTotal unit on top of the
			// simulated clock.
			cumulativeDelay=clock+cachepenalty+glbpenalty+shpenalty+wTotal*glblatency;

			// Converts cycles to time by dividing by the configured GPU clock.
			executionTimeTotal = cumulativeDelay/ConfigureModel.gpuClock;
	}



	public ComputeExecTime() {

		executionTimePerThread = 0.0;
		executionTimeTotal = 0.0;
		// Sized from ConfigureModel.numSMs at construction, so the model configuration must be set
		// before this object is created.
		this.numBlocksExecuted = new int[ConfigureModel.numSMs];

		// Initializing
		for (int i = 0; i < ConfigureModel.numSMs; i++) {
			this.numBlocksExecuted[i] = 0;
		}

	}

	public double getExecTimePerThread() {
		// Clears the profile counters before returning the per-thread time;
		// execTimeWithoutOverhead does not set that time.
		lat = 0;
		nb = 0;
		msi = 0;
		smi = 0;
		gmi = 0;
		ci = 0;
		return executionTimePerThread;
	}

	public double getWaves() {
		return wTotal;
	}

	public double getDelay() {
		return cumulativeDelay;
	}

	public double getExecTimeTotal() {
		double launchoverhead=0;
		int totalThreads=ConfigureModel.numBlocks*ConfigureModel.numThreadsPerBlock;
		// The overhead grows linearly with the thread count; 100000 threads give 1.9 + 1.407 =
		// 3.307.
		launchoverhead=1.9+0.00001407*totalThreads;


		// The overhead is added into the stored field, so every call adds it again.
		executionTimeTotal = executionTimeTotal + launchoverhead;
		return executionTimeTotal;
	}



}
