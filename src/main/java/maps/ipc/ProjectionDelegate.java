/*
 * Declares one remote call returning the visible region as a z3.g_2.
 */
package maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface ProjectionDelegate extends IInterface
{
	z3.g_2 getVisibleRegion() throws RemoteException;
}
