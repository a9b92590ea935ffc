/*
 * A one-shot thread that sends the server's URL with a timestamp added through CacheUtils.sendLog,
 * logging the start, the end or any exception.
 */
package com.baidu.mobads.remote.localserver;

import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;

class SendUrlThread extends Thread
{
  final LocalWebServer.CuidRequestHandler handler;

  SendUrlThread(LocalWebServer.CuidRequestHandler handler)
  {
    this.handler = handler;
  }

  @Override
  public void run()
  {
    try
    {
      // The timestamp is appended with "&", so server.url is expected to already hold a query
      // string; the millisecond value makes each sent URL distinct.
      String sendUrl = this.handler.server.url + "&ts=" + System.currentTimeMillis();
      Logger.log(new Object[] { "localFC", "sendUrl is:" + sendUrl });
      CacheUtils.sendLog(this.handler.server.context, sendUrl);
      Logger.log(new Object[] { "localFC", "sendUrl end" });
      return;
    }
    catch (Exception e)
    {
      Logger.log("localFC", "sendUrl exception:", e);
    }
  }
}
