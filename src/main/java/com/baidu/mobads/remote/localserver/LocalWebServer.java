package com.baidu.mobads.remote.localserver;

import android.content.Context;

import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.util.SdkInfo;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class LocalWebServer extends Thread
{
  private int serverPort;
  private boolean running = false;
  public static boolean enabled = false;
  public static int defaultPort = 6058;
  // "|0" is no cuid: /getcuid answers error 1 until the device's cuid is set
  public static String cuid = "|0";
  public String url;
  public Context context;

  public LocalWebServer(Context context, String url, int port)
  {
    this.serverPort = port;
    this.context = context;
    this.url = url;
    setDaemon(true);
    start();
    Logger.log(new Object[] { "localFC", "constructor" });
  }

  @Override
  public void run()
  {
    ServerSocket localServerSocket = null;
    try
    {
      localServerSocket = new ServerSocket(this.serverPort, 50, InetAddress.getByName("127.0.0.1"));
      BasicHttpProcessor localBasicHttpProcessor = new BasicHttpProcessor();
      localBasicHttpProcessor.addInterceptor(new ResponseDate());
      localBasicHttpProcessor.addInterceptor(new ResponseServer());
      localBasicHttpProcessor.addInterceptor(new ResponseContent());
      localBasicHttpProcessor.addInterceptor(new ResponseConnControl());
      HttpService localHttpService = new HttpService(localBasicHttpProcessor, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
      BasicHttpParams localBasicHttpParams = new BasicHttpParams();
      localBasicHttpParams.setIntParameter("http.socket.timeout", 5000).setIntParameter("http.socket.buffer-size", 8192).setBooleanParameter("http.connection.stalecheck", false).setBooleanParameter("http.tcp.nodelay", true).setParameter("http.origin-server", "localFC/1.1");
      localHttpService.setParams(localBasicHttpParams);
      HttpRequestHandlerRegistry localHttpRequestHandlerRegistry = new HttpRequestHandlerRegistry();
      CuidRequestHandler localCuidRequestHandler = new CuidRequestHandler();
      localHttpRequestHandlerRegistry.register("*", localCuidRequestHandler);
      localHttpService.setHandlerResolver(localHttpRequestHandlerRegistry);
      this.running = true;
      while ((this.running) && (!Thread.interrupted()))
      {
        Socket localSocket = localServerSocket.accept();
        Logger.log(new Object[] { "localFC", "accept" + localSocket.getPort() });
        DefaultHttpServerConnection localDefaultHttpServerConnection = new DefaultHttpServerConnection();
        localDefaultHttpServerConnection.bind(localSocket, localBasicHttpParams);
        ConnectionWorker localConnectionWorker = new ConnectionWorker(localHttpService, localDefaultHttpServerConnection);
        localConnectionWorker.setDaemon(true);
        localConnectionWorker.setName("workThread" + localConnectionWorker.getId());
        localConnectionWorker.start();
      }
      Logger.log(new Object[] { "localFC", "WebServer ends" });
    }
    catch (BindException localBindException)
    {
      // port already in use: treated as a server that is already running
      Logger.log(new Object[] { "localFC", "webServer has started at:" + defaultPort });
    }
    catch (IOException localIOException)
    {
      this.running = false;
      Logger.log(new Object[] { "localFC", localIOException.getMessage() });
    }
    finally
    {
      if (localServerSocket != null)
      {
        try
        {
          localServerSocket.close();
        }
        catch (IOException localCloseException)
        {
        }
      }
    }
  }

  class CuidRequestHandler
    implements HttpRequestHandler
  {
    // the enclosing server, read by SendUrlThread
    final LocalWebServer server = LocalWebServer.this;

    public CuidRequestHandler()
    {
    }

    @Override
    public void handle(HttpRequest paramHttpRequest, HttpResponse paramHttpResponse, HttpContext paramHttpContext) throws IOException
    {
      int secret = 0;
      String target = URLDecoder.decode(paramHttpRequest.getRequestLine().getUri(), "UTF-8");
      try
      {
        List<NameValuePair> localList = URLEncodedUtils.parse(new URI(paramHttpRequest.getRequestLine().getUri()), "UTF-8");
        Logger.log(new Object[] { "localFC", "target is:" + target });
        int queryStart = target.indexOf("?");
        if (queryStart > 0)
          target = target.substring(0, queryStart);
        if (target.equals("/getcuid"))
        {
          int error;
          if (LocalWebServer.cuid.equals("|0"))
            error = 1;
          else
            error = 0;
          String callback = "getCuid";
          for (NameValuePair localNameValuePair : localList)
          {
            if (localNameValuePair.getName().equals("callback"))
              callback = localNameValuePair.getValue();
            else if (localNameValuePair.getName().equals("secret"))
              secret = Integer.parseInt(localNameValuePair.getValue());
          }
          String secretField = "";
          if (secret == 1)
            secretField = ",\"secret\":1";
          paramHttpResponse.setHeader("Cache-Control", "no-cache");
          paramHttpResponse.setStatusCode(200);
          // JSONP reply: callback && callback({...});
          StringEntity localStringEntity = new StringEntity(callback + " && " + callback + " ({\"error\":" + error + ",\"cuid\":\"" + LocalWebServer.cuid + "\"" + secretField + "});", "UTF-8");
          paramHttpResponse.setHeader("Content-Type", "text/javascript");
          paramHttpResponse.setEntity(localStringEntity);
          SendUrlThread localSendUrlThread = new SendUrlThread(this);
          localSendUrlThread.start();
        }
        else if (target.equals("/temp.png"))
        {
          // the photo ImageActivity moved to getCachePath(useBackCamera): the back camera unless cameraMode is 1
          byte[] photo = CacheUtils.getCachedResource(SdkInfo.cameraMode != 1, LocalWebServer.this.context, "temp.png");
          if (photo != null)
          {
            paramHttpResponse.setHeader("Cache-Control", "no-cache");
            paramHttpResponse.setStatusCode(200);
            paramHttpResponse.setHeader("Content-Type", "image/png");
            paramHttpResponse.setEntity(new ByteArrayEntity(photo));
          }
        }
        return;
      }
      catch (Exception localException)
      {
        // requests that cannot be parsed get no reply body
        return;
      }
    }
  }

  class ConnectionWorker extends Thread
  {
    private final HttpService service;
    private final HttpServerConnection connection;

    public ConnectionWorker(HttpService service, HttpServerConnection connection)
    {
      this.service = service;
      this.connection = connection;
    }

    @Override
    public void run()
    {
      BasicHttpContext localBasicHttpContext = new BasicHttpContext();
      try
      {
        while ((!Thread.interrupted()) && (this.connection.isOpen()))
          this.service.handleRequest(this.connection, localBasicHttpContext);
      }
      catch (ConnectionClosedException localConnectionClosedException)
      {
        Logger.log(new Object[] { "localFC", "WorkerThread Client closed connection" });
      }
      catch (IOException localIOException)
      {
        Logger.log(new Object[] { "localFC", "WorkerThread I/O error: " + localIOException.getMessage() });
      }
      catch (HttpException localHttpException)
      {
        Logger.log(new Object[] { "localFC", "WorkerThread Unrecoverable HTTP protocol violation: " + localHttpException.getMessage() });
      }
      finally
      {
        try
        {
          Logger.log(new Object[] { "localFC", "WorkerThread conn shutdown" });
          this.connection.shutdown();
        }
        catch (IOException localShutdownException)
        {
        }
      }
    }
  }
}
