/*
 * Command-line entry point that takes a GPU architecture code and a benchmark folder name and
 * loads configuration. For each kernel parsed from the PTX input, it then prints an execution-time
 * estimate and a power estimate.
 */
package mainDriver;

import garteLor.ComputeExecTime;

import belvoLia.PowerPredictor;

import solleVia.instructiontypes.AllMicrobenchmarks;
import solleVia.singlekernel.CudaKernel;

import torbeRa.PtxInputTaker;

public class MainRunner {
  public static PtxInputTaker ptxInputGetter;
  public static ComputeExecTime computeExecTime;
  public static PowerPredictor powerPredict;

  /**
   * Must be set before ConfigureModel.getConfigFile runs, since that method picks the hardware
   * file from it.
   */
  public static int arch;

  public static String benchmark; 

  static String[] tests = { "matmul" };

  static int[] configNum = { 1 };
  static int[] kernelNum = { 1 };
  static String becnhName[] = { "matmul" };
  public static int counter = 1;



  /*
   * initializes all components specifying the inputs and inputs which will remain
   * same through out the test cases.
   */
  public static void initialiseLaunchParameters(String folderName, String config) {
    // Fills the ConfigureModel statics that simulation later reads.
    ConfigureModel.getConfigFile(folderName, config);
    AllMicrobenchmarks.initializeAll();
    
  }

  public static void main(String args[]) {
	arch = 0;
	// Both arguments are required: with fewer than two, the args access throws
	// ArrayIndexOutOfBoundsException, and a non-numeric first argument throws
	// NumberFormatException.
	arch=Integer.parseInt(args[0]);
	/* 0: K20, 1: K4200, 2: M60, 3: 1050, 4: V100 */

        benchmark = args[1];
        String config = "config.properties";

        initialiseLaunchParameters(benchmark, config);
        /*
         * Actual simulation starts from here.
         */
        simulation();
 }

  /* Actual testing of microbenchmarks are performed here. */
  public static void simulation() {

    ptxInputGetter = new PtxInputTaker();
    ptxInputGetter.loadComputePrint();

    computeExecTime = new ComputeExecTime();
    powerPredict = new PowerPredictor();

    // foundNumberOfKernels and cudaKernelList are filled by loadComputePrint, so that call must
    // come first.
    for (int i = 0; i < ptxInputGetter.foundNumberOfKernels; i++) {
      CudaKernel curKernel = ptxInputGetter.cudaKernelList[i];
      computeExecTime.execTimeWithoutOverhead(curKernel);
      System.out.println(" Execution Time: "+computeExecTime.getExecTimeTotal());
      // The occupancy comes from the single program config rather than from curKernel, so every
      // kernel prints the same power value.
      System.out.println(" Power: "+powerPredict.getCalculatedPower(ConfigureModel.achievedOccupancy));
    }
  }



}
