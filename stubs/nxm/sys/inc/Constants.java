package nxm.sys.inc;

/** Stand-in for the host framework's common constants interface: the cores' base class implements it. */
public interface Constants {
}
