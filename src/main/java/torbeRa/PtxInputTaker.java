package torbeRa;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import mainDriver.ConfigureModel;

import solleVia.singlekernel.CudaKernel;
import solleVia.valueconstants.EnumAllInsts;

/**
 * Reads the benchmark's PTX file, makes a CudaKernel of each .entry kernel in it, computes its
 * code blocks, counts, latency paths and ILP, and prints them.
 */
public class PtxInputTaker {

	public CudaKernel[] cudaKernelList;
	public int foundNumberOfKernels;

	public void loadComputePrint() {
		foundNumberOfKernels = 0;
		// The array size caps how many kernels are kept.
		cudaKernelList = new CudaKernel[ConfigureModel.maxNumberOfKernels];

		try (BufferedReader ptxReader = new BufferedReader(new FileReader(ConfigureModel.testBenchPath))) {
			CudaKernel curKernel = null;
			// Depth of braces inside the current kernel; 0 until its opening brace is read
			int depth = 0;
			String line;

			// Reading stops once the array is full, so later kernels are never parsed.
			while ((line = ptxReader.readLine()) != null && foundNumberOfKernels < cudaKernelList.length) {
				if (curKernel == null) {
					if (line.contains(".entry")) {
						// The kernel name follows .entry, up to the parameter list
						String name = line.substring(line.indexOf(".entry") + ".entry".length());
						if (name.contains("(")) {
							name = name.substring(0, name.indexOf('('));
						}
						curKernel = new CudaKernel(ConfigureModel.numBlocks, ConfigureModel.numThreadsPerBlock);
						curKernel.setKernelNameAndNumber(name.trim(), foundNumberOfKernels);
					}
					continue;
				}

				EnumAllInsts instType = PTXUtil.getCategoryOfInst(line);
				if (instType == EnumAllInsts.KernelStart) {
					depth++;
					// The kernel's own opening brace is skipped. Inner braces reach the
					// instruction list.
					if (depth == 1) {
						continue;
					}
				} else if (instType == EnumAllInsts.KernelEnd && depth > 0) {
					depth--;
					if (depth == 0) {
						// The matching brace ends the kernel
						cudaKernelList[foundNumberOfKernels++] = curKernel;
						curKernel = null;
						continue;
					}
				}
				// Lines between .entry and the opening brace, such as the parameter list, have
				// depth 0 and are dropped.
				if (depth > 0) {
					curKernel.addToInstListFromPtxFile(line);
				}
			}
		} catch (IOException e) {
			// A missing or unreadable file is only printed. Kernels finished before the failure
			// are still processed below.
			System.out.println("Loading PTX file exception: " + e.toString());
		}

		for (int i = 0; i < foundNumberOfKernels; i++) {
			CudaKernel curKernel = cudaKernelList[i];
			// Blocks must be cut and counted before the graphs are made from them
			curKernel.divKernelInCodeBlocks();
			curKernel.countInstsPerBlock();
			curKernel.makeCBInstGrpahOfAllCbInKernel();
			curKernel.constructSingleDFG();
			curKernel.constructControlFlowAndCount();
			curKernel.ILP();

			System.out.println(" Kernel " + curKernel.cudakernelNum + ": " + curKernel.cudaKernelName);
			System.out.println(" Code_blocks:" + curKernel.numOfCodeBlockInKernel);
			System.out.println(" Instructions:" + curKernel.instListFromPtxFile.size());
			System.out.println(" Max_latency_path:" + curKernel.latency);
			System.out.println(" Min_latency_path:" + curKernel.minLatency);
			System.out.println(" Executed_instructions:" + curKernel.overallInstExecCount);
			System.out.println(" ILP:" + curKernel.cudaKernelILP);
		}
	}
}
