/*
 * Compute instruction kinds; PTXUtil.decodeTypeOfComputeInst returns one of these, or null when
 * none matches.
 */
package solleVia.valueconstants;

public enum EnumComputeInsts {
    fmadd,
    fadd,
    madd,
    mad,
    add,
    sub,
    fmul,
    mul,
    fdiv,
    div,
    and,
    sqrt,
    mov,
    setp,
    fma,
    cvt
}
