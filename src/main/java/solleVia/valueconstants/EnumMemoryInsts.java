/*
 * Memory access kinds by space and direction, as returned by PTXUtil.decodeTypeOfMemInst.
 */
package solleVia.valueconstants;

public enum EnumMemoryInsts {
    GlobalLoad,
    GlobalStore,
    SharedLoad,
    SharedStore,
    ParamLoad,
    ParamStore,
}
