/*
 * Loads the device record through the profile manager, returns it as the task's result and logs
 * how long the load took. The cache key is built from the class alone, so every caller shares one
 * task, and that task keeps the Context passed to the first getInstance call.
 */
package app.fetch;

import app.log.Log2;

import android.content.Context;

import de.fraunhofer.fokus.android.telderio.profile.Device;
import profile.ProfileManager;

/**
 * Load device.
 */
public final class DeviceTask extends Request {

  public final Context context;

  public static synchronized DeviceTask getInstance(Context context) {
    String key = createKey(DeviceTask.class);
    DeviceTask instance = (DeviceTask) getCached(key);
    if (instance == null) {
      instance = new DeviceTask(context);
      putCached(key, instance);
    }
    return instance;
  }

  public DeviceTask(Context context) {
    this.context = context;
  }

  @Override
  public final Object call() throws Exception {
    super.call();
    Log2.root.debug("call: getting device");
    long mark = System.currentTimeMillis();
    Device device = ProfileManager.getInstance(this.context).loadDevice();
    Log2.root.debug("getting device took "+(System.currentTimeMillis()-mark)+" ms");
    Log2.root.debug("call: returning "+device);
    return device;
  }

}
