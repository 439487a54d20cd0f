package nxm.sys.inc;

/** Stand-in for the host framework's data type definitions interface: the cores' base class implements it. */
public interface DataTypes {
}
