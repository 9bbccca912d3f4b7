// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: an object that holds resources to release.
package nari.mip.core;

public interface IDisposable {
	void dispose();
}
