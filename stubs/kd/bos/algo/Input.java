// Stand-in of the host platform (kd.bos): Input, a source of DataSet rows. Not the real API.
package kd.bos.algo;

public interface Input {
}
