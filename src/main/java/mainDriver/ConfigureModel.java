/*
 * Loads two Java properties files into public static fields that other classes read directly: a
 * GPU hardware file picked by MainRunner.arch and a per-program config file, both under the user's
 * home .eclipse folder. getConfigFile has to run before any of those fields are used, and until
 * then numbers stay zero and paths null. Any failure to open a file, or to find and parse a key,
 * prints a message and ends the process with status 1. getTotalOverhead then turns the loaded
 * transfer coefficients and fixed overheads into one overhead figure.
 */
package mainDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public final class ConfigureModel {
  /**
   * Chosen in getConfigFile from MainRunner.arch; one of five fixed paths.
   */
  public static String gpuHardwareConfigFile;
  public static String testProgFolderName;
  public static String testBenchPath;
  /*
   * Following properties get initialized when loading the property file
   */
  public static String testProgramConfigFilePath;

  private static Properties inputProgramConfigProperties;
  private static Properties gpuHardwareConfigProperties;
  /**
   * Kept in static fields so the final block of getConfigFile can close both streams after every
   * key has been parsed.
   */
  private static InputStream inputProgramConfigStream;
  private static InputStream gpuHardwareConfigStream;
  /**
   * Both overheads are added unchanged to every getTotalOverhead result, in whatever time unit the
   * hardware file uses.
   */
  public static double cudaContextInitializationOverhead;
  public static double kernelLaunchOverhead;
  // Launch Config
  public static double achievedOccupancy;
  public static double Occupancy;

  // GPU Hardware
  public static long gpuClock;
  public static long l1cachesize;
  public static int numBlocks;
  public static int numThreadsPerBlock;
  public static int numSMs;
  public static int numCoresPerSM;
  public static int maxThreadPerSm;
  public static int warpSize;
  public static int numBanks; /* number of shared memory banks */
  public static int finalMaxBl;
  /**
   * Upper cap on the effective bandwidth used in getTotalOverhead.
   */
  public static long transferBandwidthPeak;
  /**
   * Together with eqConst, gives a linear bandwidth estimate eqCoeff1 * transferSize + eqConst.
   */
  public static int eqCoeff1;
  public static int eqConst;
  public static int accessFactorBadCoalescing;
  public static int numBankConflicts;
  public static int globalMemLineSize;
  public static int sharedBytesTransferred;
  public static double globalMemBandwidth;
  /**
   * Not read from a file but derived from numBanks, numSMs and gpuClock once those are parsed.
   */
  public static double sharedMemBandwidth;
  public static double memoryClock;
  public static double computecapability;
  public static int doublePrecisionUnit;
  public static int specialFunctionUnit;
  public static int loadStoreUnit;
  public static int warpScheduler;
  public static int instructionDispatcher;
  public static int maxWarpsPerSM;

  public static int numLoopIterations;
  public static int maxNumberOfKernels;
  // Instruction
  public static int maxRegistersPerInstruction;
  public static int numIndependentInsts;
  public static double branchProbability;


  /*
   * @param: test folder name and program config file name. The GPU hardware
   * configuration is chosen by MainRunner.arch. Sets up all properties necessary
   * for calculating performance and power.
   */
  public static void getConfigFile(String folderName, String config) {

    try {

      // Set first because both the PTX path and the program config path below are built from it.
      testProgFolderName = folderName;

      // With no else branch, any other arch leaves gpuHardwareConfigFile at its prior value, null
      // on a first call, and new File(null) then throws a NullPointerException that the catch
      // below turns into exit status 1.
      if (MainRunner.arch == 0) {

        gpuHardwareConfigFile =
            System.getProperty("user.home") + "/.eclipse/" + "gpuhardware/configGPUHardware_k20.properties";


      } else if (MainRunner.arch == 1)

      {

        gpuHardwareConfigFile =
            System.getProperty("user.home") + "/.eclipse/" + "gpuhardware/configGPUHardware_K4200.properties";


      } else if (MainRunner.arch == 2) {
        gpuHardwareConfigFile =
            System.getProperty("user.home") + "/.eclipse/" + "gpuhardware/configGPUHardware_M60.properties";


      } else if (MainRunner.arch == 3) {
        gpuHardwareConfigFile = System.getProperty("user.home") + "/.eclipse/"
            + "gpuhardware/configGPUHardware_1050.properties";
      } else if (MainRunner.arch == 4)

	  {
		 // The V100 file sits in a deeper subfolder than the other four hardware files.
		 gpuHardwareConfigFile =System.getProperty("user.home") + "/.eclipse/"
				  +"EnergyEstimator/peInputs/hardware/gpuhardware/configGPUHardware_V100.properties";
	 }

      // The PTX file takes the folder's own name, so folder "matmul" gives
      // ".../matmul/matmul.ptx".
      testBenchPath = System.getProperty("user.home") + "/.eclipse/" + testProgFolderName
          + "/" + testProgFolderName + ".ptx";
      // Folder "matmul" with config "config.properties" gives ~/.eclipse/matmul/config.properties.
      testProgramConfigFilePath = System.getProperty("user.home") + "/.eclipse/"
          + testProgFolderName + "/" + config;

      // Fresh Properties objects on each call, so keys from an earlier call do not carry over.
      inputProgramConfigProperties = new Properties();
      gpuHardwareConfigProperties = new Properties();

      // A missing file makes FileInputStream throw FileNotFoundException, which the catch below
      // reports before exiting.
      inputProgramConfigStream = new FileInputStream(new File(testProgramConfigFilePath));
      gpuHardwareConfigStream = new FileInputStream(new File(gpuHardwareConfigFile));

      if (inputProgramConfigStream != null) {
        inputProgramConfigProperties.load(inputProgramConfigStream);
      } else {
        System.out.println("Property file " + testProgramConfigFilePath + " not found.");
        System.exit(0);
      }

      if (gpuHardwareConfigStream != null) {
        gpuHardwareConfigProperties.load(gpuHardwareConfigStream);
      } else {
        System.out.println("Property file " + gpuHardwareConfigFile + " not found.");
        System.exit(0);
      }

    } catch (Exception e) {
      System.out.println("Loading property file exception: " + e.toString());
      System.exit(1);
    }

    // Keys are read in order and the first missing key or unparsable value ends the run.
    try {

      /* GPU Hardware + configurations */
      cudaContextInitializationOverhead =
          Double.valueOf(gpuHardwareConfigProperties.getProperty("cudaContextInitializationOverhead").trim());
      kernelLaunchOverhead = Double.valueOf(gpuHardwareConfigProperties.getProperty("kernelLaunchOverhead").trim());
      // Integer and long keys must hold whole numbers; a value such as "64.0" throws
      // NumberFormatException and ends the run.
      maxThreadPerSm = Integer.valueOf(gpuHardwareConfigProperties.getProperty("maxThreadPerSm").trim());
      transferBandwidthPeak = Long.valueOf(gpuHardwareConfigProperties.getProperty("transferBandwidthPeak").trim());

      gpuClock = Long.valueOf(gpuHardwareConfigProperties.getProperty("gpuClock").trim());
      l1cachesize = Long.valueOf(gpuHardwareConfigProperties.getProperty("l1cachesize").trim());
      eqCoeff1 = Integer.valueOf(gpuHardwareConfigProperties.getProperty("eqCoeff1").trim());
      eqConst = Integer.valueOf(gpuHardwareConfigProperties.getProperty("eqConst").trim());
      warpSize = Integer.valueOf(gpuHardwareConfigProperties.getProperty("warpSize").trim());
      globalMemLineSize = Integer.valueOf(gpuHardwareConfigProperties.getProperty("globalMemLineSize").trim());
      globalMemBandwidth = Double.valueOf(gpuHardwareConfigProperties.getProperty("globalMemBandwidth").trim());
      memoryClock = Double.valueOf(gpuHardwareConfigProperties.getProperty("memoryClock").trim());
      numBanks = Integer.valueOf(gpuHardwareConfigProperties.getProperty("numBanks").trim());
      numSMs = Integer.valueOf(gpuHardwareConfigProperties.getProperty("numSMs").trim());
      numCoresPerSM = Integer.valueOf(gpuHardwareConfigProperties.getProperty("numCoresPerSM").trim());
      // Must follow the parsing of numBanks, numSMs and gpuClock; the 4.0 factor makes the product
      // a double, so 32 banks, 13 SMs and gpuClock 706 give 1174784.0.
      sharedMemBandwidth = 4.0 * numBanks * numSMs * gpuClock; /* shared memory bandwidth */
      doublePrecisionUnit = Integer.valueOf(gpuHardwareConfigProperties.getProperty("doublePrecisionUnit").trim());
      specialFunctionUnit = Integer.valueOf(gpuHardwareConfigProperties.getProperty("specialFunctionUnit").trim());
      loadStoreUnit = Integer.valueOf(gpuHardwareConfigProperties.getProperty("loadStoreUnit").trim());
      warpScheduler = Integer.valueOf(gpuHardwareConfigProperties.getProperty("warpScheduler").trim());
      instructionDispatcher = Integer.valueOf(gpuHardwareConfigProperties.getProperty("instructionDispatcher").trim());
      maxWarpsPerSM = Integer.valueOf(gpuHardwareConfigProperties.getProperty("maxWarpsPerSM").trim());
      computecapability = Double.valueOf(gpuHardwareConfigProperties.getProperty("computecapability").trim());

    } catch (Exception e) {
      // The same message covers a missing key and a malformed value, so the failing key is not
      // named.
      System.out.println("Type conversion exception: GPU Hardware file. ");
      System.exit(1);
    }

    // Parsed in its own try so the exit message names the program config file rather than the
    // hardware file.
    try {
      /*
       * Input program configuration
       */
      numBlocks = Integer.valueOf(inputProgramConfigProperties.getProperty("numBlocks").trim());
      numThreadsPerBlock = Integer.valueOf(inputProgramConfigProperties.getProperty("numThreadsPerBlock").trim());
      numLoopIterations = Integer.valueOf(inputProgramConfigProperties.getProperty("numLoopIterations").trim());
      branchProbability = Double.valueOf(inputProgramConfigProperties.getProperty("branchProbability").trim());
      maxNumberOfKernels = Integer.valueOf(inputProgramConfigProperties.getProperty("maxNumberOfKernels").trim());
      maxRegistersPerInstruction =
          Integer.valueOf(inputProgramConfigProperties.getProperty("maxRegistersPerInstruction").trim());
      numIndependentInsts =
          Integer.valueOf(inputProgramConfigProperties.getProperty("numIndependentInsts").trim());
      accessFactorBadCoalescing = Integer
          .valueOf(inputProgramConfigProperties.getProperty("accessFactorBadCoalescing").trim());
      numBankConflicts = Integer.valueOf(inputProgramConfigProperties.getProperty("numBankConflicts").trim());
      sharedBytesTransferred =
          Integer.valueOf(inputProgramConfigProperties.getProperty("sharedBytesTransferred").trim());
      finalMaxBl = Integer.valueOf(inputProgramConfigProperties.getProperty("finalMaxBl").trim());
      // Parsed as a double, so fractional occupancy values such as 0.75 are accepted.
      achievedOccupancy = Double.valueOf(inputProgramConfigProperties.getProperty("achievedOccupancy").trim());

      Occupancy = Double.valueOf(inputProgramConfigProperties.getProperty("Occupancy").trim());


    } catch (Exception e) {
      System.out.println("Type conversion exception: program config file. ");
      System.exit(1);
    }

    // A failure here is only printed; the loaded values stay in place and the run continues.
    try {
      /* Closing Inputstream */
      inputProgramConfigStream.close();
      gpuHardwareConfigStream.close();
    } catch (Exception e) {
      System.out.println("Exception closing inputStream");
    }
  }

  /*
   * returns the overhead time added due to memory transfer and other overheads.
   * 
   * @param: size of data transferred to and from host to device
   */
  public double getTotalOverhead(int transferSize) {
    // The product is taken in long, so a large transferSize cannot overflow.
    // With eqCoeff1 = 2, transferSize = 1000 and eqConst = 500, the value is 2500.
    long bandWidthCalc = (long) eqCoeff1 * transferSize + eqConst;
    // Uses the smaller of the peak and the linear estimate; with the 2500 above and a peak of
    // 6000, this is 1000 / 2500 = 0.4. The 1.0 factor makes it floating-point division, so a zero
    // minimum gives Infinity, or NaN when transferSize is also 0, instead of an exception.
    double transferOverhead = 1.0 * transferSize / Math.min(transferBandwidthPeak, bandWidthCalc);
    // Reads only static state, yet callers need an instance to reach it.
    double totalOverhead =
        transferOverhead + cudaContextInitializationOverhead + kernelLaunchOverhead;

    return totalOverhead;
  }
}
