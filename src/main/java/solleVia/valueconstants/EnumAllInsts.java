package solleVia.valueconstants;

/**
 * Category of one trimmed source line, as returned by PTXUtil.getCategoryOfInst; a null or blank
 * line maps to Empty.
 */
public enum EnumAllInsts {
    Comment,
    Directive,
    Empty,  //new line, or empty space
    KernelStart,
    KernelEnd,
    Label,
    Computation,
    MemAccess,
    Misc,  //such as block synchronization instructions.  special logic.
    Unknown,  //wasn't one of the known instruction types
}
