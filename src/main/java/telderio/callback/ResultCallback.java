/*
 * Callback that receives one Response2 result through onResult.
 */
package telderio.callback;

import response.Response2;

public interface ResultCallback {
	void onResult(Response2 response2);
}
