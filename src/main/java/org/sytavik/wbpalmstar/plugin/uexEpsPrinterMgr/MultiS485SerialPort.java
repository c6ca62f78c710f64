/*
 * Opens one serial device at a time through SerialPort, keeps its streams in fields, and runs
 * timed request/reply command lists on background threads, reporting each reply or failure as JSON
 * through the plugin's callback. openSerialPort has to succeed before writeSerialData, since a
 * SendingThread that finds no streams reports failure and stops. All SendingThreads share the port
 * fields, so one job's failure closes the port for the others, and their write-then-read pairs are
 * serialized by locking the shared output stream.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.winplus.serial.utils.SerialPort;

public class MultiS485SerialPort {
	
	private int baudrate;
	private String comport;

	private EUExEpsPrinterMgr euex;

	private SerialPort mSerialPort;
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;
	private SendingThread mSendingThread;
	public MultiS485SerialPort(EUExEpsPrinterMgr eu){
		this.euex=eu;
	}

	/**
	 * Returns true when the port is usable; on failure it reports once with comCode "all" and
	 * returns false. The new comport is stored before the open attempt, so failure reports name
	 * the port that failed.
	 */
	public boolean openSerialPort(MultiS485DataVO pdataVO,String callback)
	{
		boolean opened=false;
		String tempcomport = pdataVO.getComport();
		//same port already open, reuse it
		if(tempcomport.equalsIgnoreCase(this.comport)&&mSerialPort!=null&&mInputStream!=null&&mOutputStream!=null)
		{
			opened=true;
		}else{
			// Closing nulls all three fields, which is what lets the null checks below fetch the
			// new port's streams.
			closeSerialPort(); //close the previously opened port
			this.comport=tempcomport;
			this.baudrate=pdataVO.getBaudrate();
			try {
				mSerialPort = new SerialPort(new File(this.comport), this.baudrate, 0);
			} catch (SecurityException e) {
				SetState(callback,"fail:open SecurityException","all","");
				e.printStackTrace();
				closeSerialPort();
				return opened;
			} catch (IOException e) {
				SetState(callback,"fail:open IOException","all","");
				e.printStackTrace();
				closeSerialPort();
				return opened;
			}
			if(mSerialPort!=null){
				if(mOutputStream==null){
					mOutputStream = (FileOutputStream) mSerialPort.getOutputStream();
				}
				if(mInputStream==null){
					mInputStream = (FileInputStream) mSerialPort.getInputStream();
				}
				opened=true;
			}else{
				closeSerialPort();
				SetState(callback,"fail:nullSerialPort","all","");
			}
		}
		return opened;
	}

	/**
	 * Each field is nulled after closing, so a second call does nothing and the next
	 * openSerialPort opens the port again instead of reusing it.
	 */
	public void closeSerialPort() {
		if (mOutputStream!=null) {
			try {
				mOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mOutputStream = null;
		}
		if (mInputStream!=null) {
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mInputStream = null;
		}
		if(mSerialPort!=null){
			mSerialPort.close();
			mSerialPort = null;
		}
	}
	
	/**
	 * Returns at once; each call starts its own thread, so two calls run their command lists
	 * concurrently on the shared port.
	 */
	public void writeSerialData(MultiS485DataVO pdataVO,String callback)
	{
		SendingThread sdt=new SendingThread(pdataVO,callback);
		sdt.start();
	}

	//reports a command result to the callback
	public void SetState(String callback,String state,String comCode,String comReturn ){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("result", state);
			jsonObject.put("comport", this.comport);
			jsonObject.put("comCode", comCode);//order number
			jsonObject.put("comReturn", comReturn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		euex.functionCallBackPlugin(callback, true,jsonObject.toString());
	}
	private class SendingThread extends Thread {
		private String[][] strCom;
		private String tCallback;
		private MultiS485DataVO tpdataVO;
		public SendingThread(MultiS485DataVO pdataVO,String callback){
			tCallback=callback;
			strCom=pdataVO.getOrderCommand();
			tpdataVO=pdataVO;
		}
		@Override
		public void run() {
			int waittime=10;//read attempts, 200 ms apart
			//each command: {code, delay in ms, command data}
			int intComLen=strCom.length;
			int intCom=0;
			// Delays are offsets from the start of the list, not gaps: with delays 0, 500, 500 the
			// first command runs at once, the thread sleeps 500 ms before the second, and the
			// third follows right after it. Time spent writing, reading and pausing is not added,
			// so real send times fall later than the offsets.
			int intCurTime=0;
			commands:
			while(intCom<intComLen){
				//delayed start
				int intTempTime=Integer.parseInt(strCom[intCom][1]);//delay at index 1
				if(intTempTime<=intCurTime){					
					// The streams are read once, so another job closing the port gives this one an
					// IOException, not a null stream.
					FileOutputStream out = mOutputStream;
					FileInputStream in = mInputStream;
					try {
						if (out!=null&&in!=null) {
							// Holding the output stream's lock across the write and the read keeps
							// another job's command from being answered with this job's reply.
							synchronized (out){
								//command data at index 2
								out.write(tpdataVO.getComByte(strCom[intCom][2]));
								Thread.sleep(100);
								//read after
								int readwait=0;
								// Up to 10 polls 200 ms apart after the first 100 ms, so a silent
								// device times out after about 2.1 s; a single read takes only the
								// bytes available at that moment.
								while(readwait++<waittime){
									int readcount = in.available();
									if(readcount<=0){
										Thread.sleep(200);
										continue;
									}
									byte[] readBuffer = new byte[readcount+10];
									int size=0;
									try{
										size = in.read(readBuffer);
										if(size>0){
											String strRead="";
											String readRetStr="";
											for(int isize=0;isize<size;isize++){
												// Masking with 0xFF keeps negative bytes to two
												// digits: bytes 0x0A and 0xFF become "0a ff".
												readRetStr=Integer.toHexString(readBuffer[isize] & 0xFF);//byte to hex string
												if(strRead.length()>0)
													strRead+= " ";
												if(readRetStr.length()<2)
													strRead+= "0";
												strRead+= readRetStr;
											}
											//no problem set back
											SetState(tCallback, "success",strCom[intCom][0],strRead+"  Time:"+strCom[intCom][1]);
										}
									}catch(IOException e){
										closeSerialPort();
										SetState(tCallback,"fail:read error",strCom[intCom][0],"read size:"+Integer.toString(size));
										break commands;
									}
									break;
								}
								// readwait passes waittime only when no poll found data.
								if(readwait>waittime){
									SetState(tCallback,"fail:read timeout",strCom[intCom][0],"");
									closeSerialPort();
									// This break and the ones for the other failures below leave
									// the command loop, so the remaining commands are not sent.
									break;
								}
							}
						}else{
							closeSerialPort();
							SetState(tCallback,"fail:mOutputStream",strCom[intCom][0],"");
							break;
						}
					} catch (IOException e) {
						e.printStackTrace();
						closeSerialPort();
						SetState(tCallback,"fail:sendException",strCom[intCom][0],"");
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
						closeSerialPort();
						SetState(tCallback,"fail:InterruptedException",strCom[intCom][0],"");
						break;
					}
					//increase command position
					intCom++;
					if(intCom<intComLen){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							closeSerialPort();
							// intCom has already moved on, so this report names the next command,
							// which was not sent.
							SetState(tCallback,"fail:InterruptedException",strCom[intCom][0],"");
							break;
						}
					}
				}else{
					//need more delay
					long sleepTime=intTempTime-intCurTime;
					try{
						Thread.sleep(sleepTime);//exception set back error
						intCurTime=intTempTime;
					} catch (InterruptedException e) {
						e.printStackTrace();
						closeSerialPort();
						SetState(tCallback,"fail:InterruptedException",strCom[intCom][0],"");
						break;
					}
				}
			}
			// Runs after success or failure; after a failure the port is already closed, so the
			// call does nothing.
			if(tpdataVO.getCloseport().equalsIgnoreCase("1")){
				closeSerialPort();
			}
		}
	}
	/**
	 * Uppercase with no separators, unlike the read reports: {0x1F, (byte)0xA0} gives "1FA0". The
	 * mask after the shift drops the sign bits a negative byte brings in.
	 */
	public String bytesToHex(byte[] bytes) {
	  char[] HEX_CHAR = {'0', '1', '2', '3', '4', '5', '6', '7',
	          		   '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	    char[] buf = new char[bytes.length * 2];
	    int index = 0;
	    for(byte b : bytes) { // 利用位运算进行转换
	      buf[index++] = HEX_CHAR[b >>> 4 & 0xf];
	      buf[index++] = HEX_CHAR[b & 0xf]; 
	    }
	    return new String(buf);
  	}
}
