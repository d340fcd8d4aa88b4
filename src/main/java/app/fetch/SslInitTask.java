/*
 * Loads the certificates ApiClient uses for its SSL context from the given Context, logs how long
 * that took, and yields null as the task's result.
 */
package app.fetch;

import app.log.Log2;

import android.content.Context;

import app.net.ApiClient;

/**
 * Initialize the SSL context.
 */
public final class SslInitTask extends Request {

  public final Context context;

  public static SslInitTask instance;

  public SslInitTask(Context context) {
    super(Long.MAX_VALUE);
    this.context = context;
  }

  @Override
  public final Object call() throws Exception {
    super.call();
    Log2.root.debug("call: init ssl context");
    long mark = System.currentTimeMillis();
    ApiClient.loadCertificates(this.context);
    Log2.root.debug("initializing ssl context took "+(System.currentTimeMillis()-mark)+" ms");
    return null;
  }

}
