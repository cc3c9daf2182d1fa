package torbeRa;

import solleVia.instructiontypes.AllMicrobenchmarks;
import solleVia.valueconstants.EnumAllInsts;
import solleVia.valueconstants.EnumComputeInsts;
import solleVia.valueconstants.EnumMemoryInsts;
import solleVia.valueconstants.EnumMiscInsts;

public final class PTXUtil {

    //@TODO: some of these opcodes need to have spaces inserted, e.g. "fmuls" or "muls" so that "muls" isn't mistaken for "mul".  this is more of a problem for compute instructions
    //@TODO: need to decide what to do about PTX fence and bar instructions.  they shouldn't be optimized, but they should have some kind of cost/latency to make the schedule more accurate.  Also, is there a fence instruction for the devfence

    public static EnumAllInsts getCategoryOfInst(String instruction) {
        if (instruction == null) {
            return EnumAllInsts.Empty;
        }
        instruction = instruction.trim();  //save an extra chunk of characters on each comparison

        if (instruction.equals("")) {
            return EnumAllInsts.Empty;
        } else if (instruction.charAt(0) == '.') {  //directive
            return EnumAllInsts.Directive;
        } else if (instruction.length() >= 2 && instruction.charAt(0) == '/' && instruction.charAt(1) == '/') {  //comment
            return EnumAllInsts.Comment;
        } else if (decodeTypeOfMiscInst(instruction) != null) {
            return EnumAllInsts.Misc;
        } else if (instruction.contains("{") && instruction.length() < 3) {
            return EnumAllInsts.KernelStart;
        } else if (instruction.contains("}") && instruction.length() < 3) {
            return EnumAllInsts.KernelEnd;
        }
        //@TODO: fix label detection
        else if (instruction.charAt(instruction.length()-1) == ':') {
            return EnumAllInsts.Label;
        }

        //see if it is a compute instruction:

        if (decodeTypeOfComputeInst(instruction) != null) {
            return EnumAllInsts.Computation;
        } else {
            //next, try the memory instructions
            if (decodeTypeOfMemInst(instruction) != null) {
                return EnumAllInsts.MemAccess;
            } else {
                //there is no supported instruction
                return EnumAllInsts.Unknown;
            }
        }
    }



    /**
     * Returns the first list entry whose name appears anywhere in the line, so list order decides
     * between overlapping names; null when none match. A null line throws.
     */
    public static EnumComputeInsts decodeTypeOfComputeInst(String instruction) {

        for (int i = 0; i < AllMicrobenchmarks.numOfTypesOfComputInsts; i++) {
            if (instruction.contains(AllMicrobenchmarks.computeMicroBenchmarksList[i].instName)) {
                return AllMicrobenchmarks.computeMicroBenchmarksList[i].instType;
            }
        }
        return null;  //it did not return the contains.
    }


    public static EnumMemoryInsts decodeTypeOfMemInst(String instruction) {

        for (int i = 0; i < AllMicrobenchmarks.numOfTypesOfMemoryInsts; i++) {
            if (instruction.contains(AllMicrobenchmarks.memoryMicroBenchmarksList[i].instName)) {
                return AllMicrobenchmarks.memoryMicroBenchmarksList[i].instType;
            }
        }

        return null;  //it did not return the contains.

    }

    public static EnumMiscInsts decodeTypeOfMiscInst(String instruction) {

        for (int i = 0; i < AllMicrobenchmarks.numOfTypesOfMiscInsts; i++) {
            if (instruction.contains(AllMicrobenchmarks.miscMicroBenchmarksList[i].instName)) {
                return AllMicrobenchmarks.miscMicroBenchmarksList[i].instType;
            }
        }

        return null;  //it did not return the contains.
    }




    /**
     * Calls getCategoryOfInst up to three times; each call repeats the same substring scans.
     */
    public static boolean isExecutableInst(String instruction) {
        if (getCategoryOfInst(instruction) == EnumAllInsts.Computation) {
            return true;
        } else if (getCategoryOfInst(instruction) == EnumAllInsts.Misc) {
            return true;
        } else if (getCategoryOfInst(instruction) == EnumAllInsts.MemAccess) {
            return true;
        }
        return false;
    }

    public static boolean isControlInst(String instruction) {
        //control instructions are the misc ones: syncs, branches, returns and labels
        if (decodeTypeOfMiscInst(instruction) != null) {
            return true;
        }
        return false;
    }



    /**
     * Blank lines count as well, since Empty is accepted here.
     */
    public static boolean isDirectiveOrComment(String instruction) {
        if (getCategoryOfInst(instruction) == EnumAllInsts.Empty) {
            return true;
        } else if (getCategoryOfInst(instruction) == EnumAllInsts.Comment) {
            return true;
        } else if (getCategoryOfInst(instruction) == EnumAllInsts.Directive) {
            return true;
        }
        return false;
    }

    //@NOTE: assume that the instruction is non-null, non-empty.  otherwise, will fail horribly
    public static String extractLabelNameFromInst(String instruction) {

        // Decoding runs before the null check below, so a null line throws here rather than
        // returning "".
        EnumMiscInsts instType = decodeTypeOfMiscInst(instruction);
        int start;
        int end;

        //handling error cases
        if (instruction == null || instruction.equals("")) {
            return "";
        } else {
            if (instType == EnumMiscInsts.Branch) {
                //finding the label name from the branch: the last operand, up to the semicolon
                // Needs a ';', otherwise substring throws; the label is the last word before it.
                // For example, "bra $L1; // loop" gives end 7, start 3 and the label "$L1".
                end = instruction.indexOf(';');
                start = Math.max(instruction.lastIndexOf('\t', end), instruction.lastIndexOf(' ', end));
                return instruction.substring(start, end).trim();
            } else if (getCategoryOfInst(instruction) == EnumAllInsts.Label) {
                //finding a label directly:
                end = instruction.indexOf(':');
                return instruction.substring(0, end).trim();
            } else {
                return "";
            }
        }
    }


}
