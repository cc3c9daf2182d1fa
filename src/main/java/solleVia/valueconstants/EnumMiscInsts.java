package solleVia.valueconstants;

//for special instructions like synch barriers, branches, etc...
public enum EnumMiscInsts {
    /**
     * Misc kinds; any of them makes PTXUtil classify the line as Misc and as a control
     * instruction.
     */
    Sync,
    Branch,
    Return,
    Label,  //technically not an instruction, but it is across a basic block boundary, which is all we care about.
}
