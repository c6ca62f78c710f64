/*
 * Runs a TCP listener on a background thread. Each client is served by reading one JSON line,
 * tagging it with a sockid, handing it to the plugin callback, and echoing it back with msg set to
 * received. The client socket is kept in Online under that sockid, so sendToClient can later write
 * a reply and close it. Accepted connections are handled one at a time on a single-thread
 * executor. When the accept loop ends, closeServer sets server to null, which lets resetServer
 * start a new listener.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * @brief
 *  Socket服务类，提供一个Socket服务，并且可与客户端通讯。
 *   
 */
public class sockServer {
private int port=5613; //监听的端口号，默认5613
/**
 * With only one worker, a slow client delays every later one; the 5 s read timeout limits that
 * wait.
 */
private  ExecutorService socketThreadExecutor= Executors.newSingleThreadExecutor(); //为单一线程执行器
/**
 * Overwritten by each client that is handled, so it holds the id of the most recent connection.
 */
private String sockid="0"; //socket客户端id
private ServerSocket server = null; //Socket服务类
private String callback=""; //回调索引
private EUExEpsPrinterMgr euex; //模块对象
	
			public sockServer(int port,EUExEpsPrinterMgr eu,String tcallback) {
				this.port=port;
				this.euex=eu;
				this.callback=tcallback;
		         // The thread starts itself in its constructor, so creating it is enough to open
		         // the port.
		         new socksthread();
		}
			
	 public void resetServer() { //重启服务
		    // Restarts only when no listener is held; while one is running, this does nothing.
		    if (server==null){
         new socksthread(); //重新启动服务
		    }
	 }
	 
	 public void closeServer(){ //关闭服务
	     try {
	         if (server != null) {
	             server.close();
	             server=null;
      } 
		 } catch (Exception e) {
			 e.printStackTrace();
		}
	 }

	 
/**
 * 发送数据至我方Socket客户端
 * @param sockid 客户端id，开始启动通讯时产生
 * @param jobid 任务ID
 * @param msg 消息文本
 */
 public void sendToClient(String sockid,String jobid,String msg) {
	Online curOnline = Online.getInstance();
	Socket sock=curOnline.get(sockid);
	if(sock!=null){
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("jobid",jobid);
		    jsonObject.put("msg",msg);
		    String retstr=jsonObject.toString();
            PrintWriter writer = new PrintWriter(sock.getOutputStream());
			 writer.print(retstr);
			  writer.flush();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// The socket is removed and closed even when the write fails, so each sockid can be
			// answered only once. For example, sendToClient("123","j1","ok") writes
			// {"jobid":"j1","msg":"ok"}.
			curOnline.remove(sockid);
			try {
				sock.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
 
 private class clientService implements Runnable {
	 private Socket mSocket;
	 private Online mOnline;
	 public clientService(Socket socket) {
             mSocket = socket;
		 mOnline = Online.getInstance();
			 mOnline.clearSocket();
	 }

	 public void run() {
		 try {
             // The id is the current time in milliseconds, so two clients accepted within the same
             // millisecond get the same id.
             sockid=String.valueOf(System.currentTimeMillis());
			 mOnline.put(sockid,mSocket);
			 mSocket.setSoTimeout(5000); //未在5秒内发来一行的客户端不再占用线程
			 BufferedReader reader = new BufferedReader(new InputStreamReader(
                     mSocket.getInputStream()));
			 // A null line from a closed client, or text that is not a JSON object, throws and is
			 // caught, so nothing is reported for that client.
			 String cmd = reader.readLine();
             JSONObject jsonObject = new JSONObject(cmd);
             jsonObject.put("sockid",sockid);
             euex.functionCallBackPluginWithType(callback, true,"socket",jsonObject.toString());//回传客户端消息
             PrintWriter writer = new PrintWriter(mSocket.getOutputStream());
             // The reply reuses the received object, so it carries the client's fields, the
             // sockid, and msg received. The socket is left open for sendToClient.
             jsonObject.put("msg","received");
             writer.print(jsonObject.toString());
              writer.flush();
		 } 
		 catch (Exception e) {
			 e.printStackTrace();
		}
	 }
		 
 } // end clientService

 	private class socksthread extends Thread {
 		public socksthread() {
	        start();
	}
     @Override
	 public void run() {
         try {
             server = new ServerSocket(port);
             boolean flag= true;
             // flag is never cleared, so the loop ends only when accept or execute throws, for
             // example after closeServer closes the socket.
             for (; flag;) {
                 socketThreadExecutor.execute(new clientService(server
                         .accept()));
             }
		 } catch (Exception e) {
		            e.printStackTrace();
         }
 		finally{
 			closeServer();
 		}
}	  
    	} //end socksthread
	}
