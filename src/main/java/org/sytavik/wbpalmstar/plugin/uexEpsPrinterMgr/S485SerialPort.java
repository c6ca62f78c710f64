/*
 * Wraps one serial port for the plugin. openSerialPort opens or reuses the port and its streams,
 * writeSerialData sends bytes on a new thread that waits for a reply, and closeSerialPort releases
 * everything. Every outcome is reported asynchronously through SetState, which passes a JSON
 * object with result, comport and comReturn to the callback registered by the latest open. The
 * streams and flags are shared between the caller's thread and the sending threads. A failure
 * while sending closes the port, so the next open starts fresh.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.winplus.serial.utils.SerialPort;

public class S485SerialPort {

    private SendingThread mSendingThread;
    private String comport;
    private int baudrate;
    /**
     * Callback name used by every SetState report; it is replaced on each open, including a reuse.
     */
    private String callback;
    private EUExEpsPrinterMgr euex;
    private SerialPort mSerialPort;
	private FileOutputStream mOutputStream;
	private FileInputStream mInputStream;
    /**
     * Loop flag for ReadThread: false after a successful open, true once closeSerialPort runs.
     */
    public boolean threadStatus;
    /**
     * True only between a successful open and the next close.
     */
    public boolean serialPortStatus = false;
    
    public S485SerialPort(EUExEpsPrinterMgr eu) {
        euex = eu;
    }

    /*
     * 打开串口
     */
    public boolean openSerialPort(String comport,int baudrate,String callback) {
        // The same port name, compared case-insensitively, at the same baud rate with everything
        // open returns true at once, keeping the new callback.
        if (comport.equalsIgnoreCase(this.comport)
                && baudrate == this.baudrate
                && mSerialPort != null
                && mInputStream != null
                && mOutputStream != null) {
            this.callback = callback;
            return true;
        } else {
            // Any other request, or a half-open state, releases the old port before the new one is
            // opened.
            closeSerialPort();
        }
        
        // comport must be non-null, because the reuse check above calls equalsIgnoreCase on it.
        this.comport = comport;
        this.baudrate = baudrate;
        this.callback = callback;
        
        try {
            // comport is a device path opened as a File. An open failure closes everything,
            // reports fail:openException and returns false.
            mSerialPort = new SerialPort(new File(comport), baudrate, 0);
        } catch(SecurityException e) {
            e.printStackTrace();
            closeSerialPort();
            SetState("fail:openException","");
            return false;
        } catch(IOException e) {
            e.printStackTrace();
            closeSerialPort();
            SetState("fail:openException","");
            return false;
        }
        
        if (mSerialPort != null) {
            threadStatus = false;
            serialPortStatus = true;
            // closeSerialPort has already nulled both streams, so these lines fetch fresh ones
            // from the new port.
            if(mOutputStream == null) mOutputStream = (FileOutputStream) mSerialPort.getOutputStream();
            if(mInputStream == null) mInputStream = (FileInputStream) mSerialPort.getInputStream();
            return true;
        } else {
            closeSerialPort();
            SetState("fail:nullSerialPort","");
            return false;
        }
    }
	
	public void closeSerialPort() {
		// The flag is set first so a ReadThread loop stops at its next check. Each handle is
		// nulled after closing, so a repeat call does nothing more.
		threadStatus = true;
		//结束读数据的线程
		if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutputStream = null;
        }
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStream = null;
        }
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
        serialPortStatus = false;
	}
	
	/**
	 * 在发送线程中向串口写数据并等待应答
	 * 
	 * @param bdata
	 */
	public void writeSerialData(byte[] bdata) {
	        // Each call starts a new thread and returns at once; the result arrives only through
	        // SetState.
	        mSendingThread = new SendingThread(bdata);
	        mSendingThread.start();
	}

	// 发送数据线程
	private class SendingThread extends Thread {

	        private byte[] mBuffer;

	        public SendingThread(byte[] bdata) {
	            mBuffer = bdata;
	        }

	        @Override
	        public void run() {
	            StringBuilder strBuilder = new StringBuilder();
	            try {
	                if (mOutputStream != null && mInputStream != null) {
	                    //发送数据
	                    mOutputStream.write(mBuffer);
	                    int readwait = 0;
	                    // Polls up to ten times, 200 ms apart, giving a reply about two seconds.
	                    // The first poll that finds bytes reads at most 128 of them and reports at
	                    // once, without waiting for more.
	                    for (readwait = 0; readwait < 10; readwait++) {
	                       int readcount = mInputStream.available();
	                       if (readcount > 128) readcount = 128;
	                       if (readcount > 0) {
 	                           while (readcount-- > 0) {
		                     		 int readRet = mInputStream.read();
		                     		 if (readRet == -1) {
		                                 break;
		                     		 }
		                     		 // Each byte becomes two uppercase hex digits, separated by
		                     		 // spaces, so bytes 0x01 and 0xAB are reported as "01 AB".
		                     		 String readStr = Integer.toHexString(readRet & 0xFF);
		                     		 if (strBuilder.length() > 0) strBuilder.append(" ");
		                    		 	 if (readStr.length() < 2) strBuilder.append("0");
		                    		 strBuilder.append(readStr);
	                           }
	                           SetState("success", strBuilder.toString().toUpperCase());
	                           break;
                       }
	                       Thread.sleep(200);
	                    }
	                    // readwait reaches 10 only when every poll found nothing, since a reply
	                    // leaves the loop through break.
	                    if ( readwait >= 10 ) SetState("fail:read timeout","");
	                } else {
	                	// Reached when no open succeeded or the port has been closed since.
	                	closeSerialPort();
	                    SetState("fail:mOutputStream","");
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	                closeSerialPort();
	                SetState("fail:sendException","");
	            } catch (InterruptedException e) {
	            	e.printStackTrace();
	                closeSerialPort();
	                SetState("fail:InterruptedException","");
	            }
	        }
	}
	
	/**
	 * Builds the JSON report and hands it to functionCallBackPlugin with false. It is called from
	 * both the caller's thread and the sending thread.
	 */
	public void SetState(String state,String comReturn){
	        JSONObject jsonObject = new JSONObject();
	        try {
	            jsonObject.put("result", state);
	            jsonObject.put("comport", comport);
	            jsonObject.put("comReturn", comReturn);
	        } catch (Exception e) {
	            e.printStackTrace(); 
	        }
	        euex.functionCallBackPlugin(callback, false, jsonObject.toString());
	}
	
	// 读取数据的线程
	private class ReadThread extends Thread {
	        @Override
	        public void run() {
	            super.run();
	            // Runs until closeSerialPort sets threadStatus; a read failure also closes the
	            // port, which ends the loop.
	            while (!threadStatus) {
	                // 定义一个缓冲区
	                byte[] buffer = new byte[64];
	                int size;
	                try {
	                    size = mInputStream.read(buffer);
	                    if (size > 0) {
	                        SetState("success",bytesToHex(buffer));
	                    }
	                } catch (IOException e) {
	                    closeSerialPort();
	                    SetState("fail:read error","");
	                }
	            }
	        }
	    }

	/**
	 * Gives two uppercase hex digits per byte with no separator, so {0x0A, 0xFF} gives "0AFF". The
	 * >>> acts on the sign-extended int, but & 0xf still leaves just the high nibble.
	 */
	public String bytesToHex(byte[] bytes) {
		char[] HEX_CHAR = new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] buf = new char[bytes.length * 2];
		int index = 0;
		for (byte b : bytes) {
			buf[index++] = HEX_CHAR[b >>> 4 & 0xf];
			buf[index++] = HEX_CHAR[b & 0xf];
		}
		return new String(buf);
	}
}
